/*
 * Chooses a `BeanCreator` from a registry path by splitting it on "/". That creator later turns a
 * URL list into a `NotifyBean` from category and path segments. Systems, services and service
 * scenarios get separate creators, and other paths give null.
 */
package cn.com.drabevia.asdk.registry;

import cn.com.drabevia.asdk.core.configuration.BeanCreator;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;

import java.util.Arrays;
import java.util.List;

public class BeanCreators {

	/**
	 * This name shadows `java.lang.System` inside this file, which is why `main` writes the fully
	 * qualified name.
	 */
	private static class System implements BeanCreator {
		private String category;
		private String system;

		public System(String category, String system) {
			super();
			this.category = category;
			this.system = system;
		}

		@Override
		public NotifyBean build(String path, List<String> urls) {
			return new NotifyBean(category, system, urls);
		}

	}

	private static class Scenario implements BeanCreator {
		private String category;
		private String servicecode;
		private String serviceVersion;
		private String scenarioscode;
		private String scenariosversion;

		public Scenario(String category, String servicecode, String serviceVersion, String scenarioscode,
				String scenariosversion) {
			super();
			this.category = category;
			this.servicecode = servicecode;
			this.serviceVersion = serviceVersion;
			this.scenarioscode = scenarioscode;
			this.scenariosversion = scenariosversion;
		}

		@Override
		public NotifyBean build(String path, List<String> urls) {
			return new NotifyBean(category, servicecode, serviceVersion, scenarioscode, scenariosversion, urls);
		}
	}

	private static class Service implements BeanCreator {
		private String category;
		private String servicecode;
		private String serviceVersion;

		public Service(String category, String servicecode, String serviceVersion) {
			super();
			this.category = category;
			this.servicecode = servicecode;
			this.serviceVersion = serviceVersion;
		}

		@Override
		public NotifyBean build(String path, List<String> urls) {
			return new NotifyBean(category, servicecode, serviceVersion, urls);
		}
	}

	public static final BeanCreator valueOf(String category, String path) {
		// Splitting gives a leading empty element, e.g. "/agree/services/S1/1.0/scenarios/C1/2.0"
		// becomes ["", "agree", "services", "S1", "1.0", "scenarios", "C1", "2.0"]. So index 3 is
		// the code, 4 the version, and 6 and 7 the scenario code and version.
		String[] sp = path.split("/");
		if (path.startsWith("/agree/systems/")) {
			return new System(category, sp[3]);
		}

		if (path.startsWith("/agree/services/")) {
			// "/agree/services/S1/1.0" has only 5 elements, so it yields null.
			if (sp.length < 6)
				return null;
			if ("scenarios".equals(sp[5])) {
				// 场景路径需包含场景码和场景版本
				if (sp.length < 8)
					return null;
				return new Scenario(category, sp[3], sp[4], sp[6], sp[7]);
			} else {
				// Any sixth segment other than "scenarios", e.g.
				// "/agree/services/S1/1.0/providers", gives a service-level creator.
				return new Service(category, sp[3], sp[4]);
			}
		}

		// Paths under neither prefix yield null.
		return null;
	}

	public static void main(String[] args) {
		// Prints six elements, the first of them empty, which shows how leading slashes affect the
		// indexes used above.
		String path = "/a/a/a/a/a";
		java.lang.System.out.println(Arrays.toString(path.split("/")));
	}
}
