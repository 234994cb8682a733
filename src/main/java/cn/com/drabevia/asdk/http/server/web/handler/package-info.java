/**
 * Makes parameters, return values and fields in this package non-null by default.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.http.server.web.handler;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
