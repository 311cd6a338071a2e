/*
 * Lists the project names that packaging recognises; getProject returns the first constant, in
 * declaration order, whose name appears anywhere in the given string, or null if none does.
 */
package com.bridetia.facebook.plugin;

public enum ServiceProject {

	rdbService("rdb-services"), fbagentServices("fbagent-services"), mqServices("mq-services"), scheduler("scheduler"), wallejava("walle-java"),

	walleweb("walle-web"), rulescriptServices("rulescript-services"), dataServices("data-services"), ecCoreServices("ec-core-services"),
	
	
	//-----ec-service project----
	ecnetworkcontroller("ecnetwork-controller"),
	
	ecnetworkcoreservice("ecnetwork-core-service"),
	
	ecnetworkdbservice("ecnetwork-db-service"),
	
	ecnetworkmqservice("ecnetwork-mq-service"),
	
	ecnetworkshopservice("ecnetwork-shop"),
	
	ecnetworkscheduler("ecnetwork-scheduler")
	
	;

	private String projectName;

	private ServiceProject(String projectName) {
		this.projectName = projectName;
	}

	public static ServiceProject getProject(String dir) {

		ServiceProject[] array = ServiceProject.values();

		for (ServiceProject serviceProject : array) {
			// Order matters: "ecnetwork-scheduler" also contains "scheduler", so such a path
			// returns scheduler, not ecnetworkscheduler.
			if (dir.contains(serviceProject.projectName)) {
				return serviceProject;
			}
		}

		return null;
	}

}
