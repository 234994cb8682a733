/**
 * Comparator arguments and fields in this package default to non-null.
 */
@NonNullApi
@NonNullFields
package cn.com.drabevia.asdk.common.spring.util.comparator;

import cn.com.drabevia.asdk.common.spring.lang.NonNullApi;
import cn.com.drabevia.asdk.common.spring.lang.NonNullFields;
