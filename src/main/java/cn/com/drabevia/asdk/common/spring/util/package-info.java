@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
