/**
 * Sets Spring's non-null default for the parameters, return values and fields of this package.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
