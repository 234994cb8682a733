/**
 * Makes Spring's non-null contract the default for this package's parameters, return values and
 * fields.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util.comparator;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
