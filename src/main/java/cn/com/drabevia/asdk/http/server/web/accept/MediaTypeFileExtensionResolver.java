/*
 * Maps a media type to its file extensions and lists every known extension.
 */
package cn.com.drabevia.asdk.http.server.web.accept;

import org.springframework.http.MediaType;

import java.util.List;

/**
 * 媒体类型（MediaType）和文件扩展名的双向解析。
 */
public interface MediaTypeFileExtensionResolver {

  List<String> resolveFileExtensions(MediaType mediaType);

  List<String> getAllFileExtensions();

}
