/**
 * Applies Spring's non-null default to this package's parameters, return values and fields.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.type.filter;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
