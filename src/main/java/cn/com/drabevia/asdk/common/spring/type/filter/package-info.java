/**
 * Fields and API types in this package default to non-null unless annotated otherwise.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.type.filter;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
