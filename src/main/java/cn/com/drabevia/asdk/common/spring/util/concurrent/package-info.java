@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util.concurrent;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
