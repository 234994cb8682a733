/**
 * Fields and API types in this package default to non-null.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util.xml;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
