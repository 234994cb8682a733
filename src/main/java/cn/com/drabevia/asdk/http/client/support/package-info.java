/**
 * Parameters, return values and fields in this package are non-null by default.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.http.client.support;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
