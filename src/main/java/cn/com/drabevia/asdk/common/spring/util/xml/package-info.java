/**
 * Marks this package's parameters, return values and fields as non-null by default using Spring
 * annotations.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util.xml;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
