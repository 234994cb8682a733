@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.http.server.web.adapter;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
