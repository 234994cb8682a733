package cn.com.drabevia.asdk.http.server.web.i18n;

import cn.com.drabevia.asdk.http.server.web.ServerWebExchange;

import java.util.List;
import java.util.Locale;

/**
 * Takes the request's locale from its Accept-Language header, the first one listed; without the
 * header (or with a malformed one) the default locale.
 */
public class AcceptHeaderLocaleContextResolver {

  public Locale resolveLocale(ServerWebExchange exchange) {
    try {
      List<Locale> locales = exchange.getRequest().getHeaders().getAcceptLanguageAsLocales();
      if (!locales.isEmpty()) {
        return locales.get(0);
      }
    } catch (IllegalArgumentException e) {
      // A malformed header falls back to the default.
    }
    return Locale.getDefault();
  }

}
