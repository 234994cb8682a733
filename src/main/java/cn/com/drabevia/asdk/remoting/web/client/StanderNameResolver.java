/*
 * Splits an address into four name parts. It drops anything up to "://", keeps only the first path
 * segment, and drops the user info before "@". The rest is split on "!" into up to four fields,
 * and a field with no value stays "*".
 */
package cn.com.drabevia.asdk.remoting.web.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StanderNameResolver implements INameResovler {

	private static final ThreadLocal<Pattern> pattern = new ThreadLocal<Pattern>() {
		protected Pattern initialValue() {
			// Needs at least two "!"-separated parts to match. For example, "svc!grp!v1" gives
			// {svc, grp, v1, "*"}, while "svc" fails to match and gives {svc, "*", "*", "*"}.
			return Pattern.compile("^([^\\!]+)(?:\\!([^\\!]+))(?:\\!([^\\!]+))?(?:\\!([^\\!]+))?$");
		};
	};

	@Override
	public String[] resolve(String value) {
		String[] rets = { null, "*", "*", "*" };
		String[] sp = value.split("://");
		String path = null;

		if (sp.length == 2) {
			path = sp[1];
		} else {
			path = sp[0];
		}

		String[] sq = path.split("/");

		String hoststr = sq[0];
		String[] authHost = hoststr.split("@");
		String expr = "";
		if (authHost.length == 2) {
			expr = authHost[1];
		} else {
			expr = authHost[0];
		}

		Matcher matcher = pattern.get().matcher(expr);
		if (matcher.find()) {
			int group = matcher.groupCount();
			rets[0] = matcher.group(1);
			rets[1] = matcher.group(2);
			// groupCount is 4, so this fills rets[2] and rets[3], and only from optional groups
			// that actually matched.
			for (int i = 3; i <= group; i++) {
				rets[i - 1] = matcher.group(i) == null ? rets[i - 1] : matcher.group(i);
			}

		} else {
			rets[0] = expr;
		}

		return rets;
	}

}
