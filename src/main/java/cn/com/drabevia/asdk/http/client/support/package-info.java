/**
 * Parameters, return values and fields in this package are non-null by default.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.http.client.support;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
