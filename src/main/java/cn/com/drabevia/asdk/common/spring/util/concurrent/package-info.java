/**
 * Declares parameters, return values and fields in this package non-null by default through Spring
 * annotations.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util.concurrent;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
