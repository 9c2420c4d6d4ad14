/*
 * Builds and starts the inspection web app. It opens a JPA entity manager on an H2 file database
 * inside the app folder, registers services, handles and templates under names, adds two login
 * sources and starts the host. The same entity manager goes to the host constructor, the registry
 * and the building login lookup, so they share one persistence context. start returns the running
 * host so that callers other than main can keep it.
 */
package com.ei.inspect;

import com.ei.inspect.confservices.InspectionReportService;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.BuildingUser;
import com.ei.inspect.handles.APIHandle;
import com.ei.inspect.handles.ReportsHandle;
import com.ei.inspect.handles.ToolsHandle;
import com.ei.inspect.services.DataService;
import com.ei.inspect.services.ImportService;
import com.ei.inspect.templates.CheckBoxList;
import com.ei.inspect.templates.YesNoTemplate;
import com.emergentideas.webhandle.WebAppHost;
import com.emergentideas.webhandle.files.FileStreamableResourceSink;

import java.io.File;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

/**
 * Starts the program. Settings, as system properties: port (8080), app (the app folder, app),
 * users (the users file, stubs/users.properties) and import (the import folder, import).
 */
public class Main {

	public static void main(String[] args) throws Exception {
		start();
	}

	public static WebAppHost start() throws Exception {
		File app = new File(System.getProperty("app", "app")).getAbsoluteFile();
		// The database file is db/inspect under the app folder. AUTO_SERVER lets other processes
		// open the same file, and NON_KEYWORDS=END lets end be used as a column name, as
		// InspectionScheduleSet needs.
		EntityManager entityManager = Persistence.createEntityManagerFactory("inspect", Collections.singletonMap("javax.persistence.jdbc.url",
				"jdbc:h2:file:" + new File(app, "db/inspect") + ";AUTO_SERVER=TRUE;NON_KEYWORDS=END")).createEntityManager();
		// mkdirs creates the folder and any missing parents; if the folder already exists it does
		// nothing, and its result is ignored.
		new File(app, "static_content/tablet-img").mkdirs();
		
		WebAppHost host = new WebAppHost(Integer.getInteger("port", 8080), app.getPath(), entityManager);
		host.add("entityManager", entityManager);
		host.add("inspectionImages", new FileStreamableResourceSink(new File(app, "static_content/inspection-img")));
		host.add("dataService", new DataService());
		host.add("importService", new ImportService());
		host.add("inspectionReportService", new InspectionReportService());
		host.add("apiHandle", new APIHandle());
		host.add("reportsHandle", new ReportsHandle());
		ToolsHandle tools = new ToolsHandle();
		tools.setImportSourceDirectory(System.getProperty("import", "import"));
		host.add("toolsHandle", tools);
		host.add("yesNo", new YesNoTemplate());
		host.add("checkList", new CheckBoxList());
		
		host.addUserSource(WebAppHost.usersFile(System.getProperty("users", "stubs/users.properties")));
		// A building logs in when its password matches and the name equals its login. Every
		// building with that password is fetched and then filtered by login. Returning null means
		// this source found no match.
		host.addUserSource((name, password) -> {
			for(Building b : entityManager.createQuery("select b from Building b where b.password = :p", Building.class)
					.setParameter("p", password).getResultList()) {
				if(name.equals(b.getLogin())) {
					return new BuildingUser(b);
				}
			}
			return null;
		});
		host.start();
		return host;
	}
}
