/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle;

import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.interfaces.User;
import com.emergentideas.webhandle.exceptions.CouldNotHandle;
import com.emergentideas.webhandle.json.JSON;
import com.emergentideas.webhandle.output.NoResponse;
import com.emergentideas.webhandle.output.ResponsePackage;
import com.emergentideas.webhandle.output.SegmentedOutput;
import com.emergentideas.webhandle.output.Show;
import com.emergentideas.webhandle.output.Template;
import com.emergentideas.webhandle.output.Wrap;
import com.emergentideas.webhandle.templates.TemplateDef;
import com.emergentideas.webhandle.templates.TemplateInstance;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the handles over HTTP with Jetty: one servlet for every path, one
 * request at a time, each in a transaction of the program's EntityManager.
 */
public class WebAppHost extends HttpServlet {

	protected static final Pattern PATH_VALUE = Pattern.compile("\\{(\\w+)(?::([^}]*))?\\}");
	protected static final Pattern TEMPLATE_VALUE = Pattern.compile("__([\\w.]+)(?:::([\\w/-]+))?__");

	protected int port;
	protected String appRoot;
	protected EntityManager entityManager;
	protected Map<String, Object> resources = new HashMap<String, Object>();
	protected Map<String, TemplateInstance> templates = new HashMap<String, TemplateInstance>();
	protected List<BiFunction<String, String, User>> userSources = new ArrayList<BiFunction<String, String, User>>();
	protected List<Route> routes = new ArrayList<Route>();
	protected ObjectMapper mapper = new ObjectMapper();

	protected static class Route {
		Object handle;
		Method method;
		String httpMethod;
		Pattern pattern;
		List<String> names = new ArrayList<String>();
	}

	public WebAppHost(int port, String appRoot, EntityManager entityManager) {
		this.port = port;
		this.appRoot = appRoot;
		this.entityManager = entityManager;
	}

	/** Hands the host a handle, service, resource or template; @Resource fields are filled by these names. */
	public void add(String name, Object o) {
		resources.put(name, o);
		if(o.getClass().isAnnotationPresent(TemplateDef.class)) {
			templates.put(o.getClass().getAnnotation(TemplateDef.class).value(), (TemplateInstance)o);
		}
	}

	/** Adds a way to find a user by name and password, or null. */
	public void addUserSource(BiFunction<String, String, User> source) {
		userSources.add(source);
	}

	/** The accounts of a file of lines name=password,group,group... */
	public static BiFunction<String, String, User> usersFile(String file) throws IOException {
		Properties accounts = new Properties();
		try(InputStream in = new FileInputStream(file)) {
			accounts.load(in);
		}
		return (name, password) -> {
			String[] parts = accounts.getProperty(name, "").split(",");
			if(parts.length < 2 || !parts[0].equals(password)) {
				return null;
			}
			List<String> groups = Arrays.asList(parts).subList(1, parts.length);
			return new User() {
				public String getProfileName() { return name; }
				public String getFullName() { return name; }
				public java.util.Collection<String> getGroupNames() { return groups; }
				public String getId() { return name; }
				public String getEmail() { return null; }
				public boolean isActive() { return true; }
				public String getAuthenticationSystem() { return "file"; }
			};
		};
	}

	public User authenticate(String name, String password) {
		for(BiFunction<String, String, User> source : userSources) {
			User user = source.apply(name, password);
			if(user != null) {
				return user;
			}
		}
		return null;
	}

	public Server start() throws Exception {
		for(Object o : resources.values()) {
			for(Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
				for(Field f : c.getDeclaredFields()) {
					if(f.isAnnotationPresent(Resource.class) && resources.containsKey(f.getName())) {
						f.setAccessible(true);
						f.set(o, resources.get(f.getName()));
					}
				}
			}
			Path classPath = o.getClass().getAnnotation(Path.class);
			for(Method m : o.getClass().getMethods()) {
				if(m.isAnnotationPresent(Path.class)) {
					addRoute(o, m, (classPath == null ? "" : classPath.value()) + m.getAnnotation(Path.class).value());
				}
			}
		}
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(this), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	protected void addRoute(Object handle, Method method, String path) {
		Route route = new Route();
		route.handle = handle;
		route.method = method;
		route.httpMethod = method.isAnnotationPresent(GET.class) ? "GET" : method.isAnnotationPresent(POST.class) ? "POST" : null;
		StringBuilder regex = new StringBuilder();
		Matcher m = PATH_VALUE.matcher(path);
		int last = 0;
		while(m.find()) {
			regex.append(Pattern.quote(path.substring(last, m.start())));
			regex.append("(?<" + m.group(1) + ">" + (m.group(2) == null ? "[^/]+" : m.group(2)) + ")");
			route.names.add(m.group(1));
			last = m.end();
		}
		regex.append(Pattern.quote(path.substring(last)));
		route.pattern = Pattern.compile(regex.toString());
		routes.add(route);
	}

	@Override
	protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
		for(Route route : routes) {
			Matcher m = route.pattern.matcher(path);
			if((route.httpMethod == null || route.httpMethod.equals(request.getMethod())) && m.matches()) {
				entityManager.getTransaction().begin();
				try {
					handle(route, m, request, response);
					entityManager.getTransaction().commit();
				}
				catch(Throwable t) {
					if(t instanceof InvocationTargetException) {
						t = t.getCause();
					}
					if(entityManager.getTransaction().isActive()) {
						entityManager.getTransaction().rollback();
					}
					t.printStackTrace();
					if(!response.isCommitted()) {
						response.reset();
						response.setStatus(t instanceof SecurityException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
				finally {
					entityManager.clear();
				}
				return;
			}
		}
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	protected void handle(Route route, Matcher values, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String authorization = request.getHeader("Authorization");
		User user = null;
		if(authorization != null && authorization.startsWith("Basic ")) {
			String[] login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			user = login.length == 2 ? authenticate(login[0], login[1]) : null;
		}
		RolesAllowed roles = route.method.isAnnotationPresent(RolesAllowed.class) ? route.method.getAnnotation(RolesAllowed.class)
				: route.handle.getClass().getAnnotation(RolesAllowed.class);
		if(roles != null && (user == null || Collections.disjoint(user.getGroupNames(), Arrays.asList(roles.value())))) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"inspect\"");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final User caller = user;
		HttpServletRequest req = new HttpServletRequestWrapper(request) {
			@Override
			public boolean isUserInRole(String role) {
				return caller != null && caller.getGroupNames().contains(role);
			}
		};

		Location location = new Location();
		location.put(WebAppLocation.APP_ROOT, appRoot);
		Parameter[] parameters = route.method.getParameters();
		Object[] args = new Object[parameters.length];
		for(int i = 0; i < args.length; i++) {
			Class<?> type = parameters[i].getType();
			String name = parameters[i].getName();
			args[i] = type == HttpServletRequest.class ? req : type == HttpServletResponse.class ? response
					: type == Location.class ? location : type == ParmManipulator.class ? new ParmManipulator(req)
					: ParmManipulator.convert(route.names.contains(name) ? values.group(name) : req.getParameter(name), type);
		}

		Object result = route.method.invoke(route.handle, args);
		if(result instanceof NoResponse) {
			return;
		}
		if(result == null || result instanceof CouldNotHandle) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		else if(result instanceof Show) {
			response.sendRedirect(((Show)result).getUrl());
		}
		else if(route.method.isAnnotationPresent(JSON.class)) {
			write(response, "application/json", mapper.writeValueAsString(result));
		}
		else if(route.method.isAnnotationPresent(Template.class)) {
			String page = render((String)result, location);
			Wrap wrap = route.method.getAnnotation(Wrap.class);
			ResponsePackage pack = route.method.getAnnotation(ResponsePackage.class);
			if(wrap != null && (pack == null || !"body-only".equals(pack.value()))) {
				location.put("body", new StringBuilder(page));
				page = render(wrap.value(), location);
			}
			write(response, "text/html", page);
		}
		else {
			write(response, "text/plain", result.toString());
		}
	}

	protected void write(HttpServletResponse response, String type, String body) throws IOException {
		response.setContentType(type + ";charset=UTF-8");
		response.getWriter().write(body);
	}

	/**
	 * Renders a @TemplateDef or templates/NAME.html: __a.b__ writes that property path (a
	 * StringBuilder unescaped); __a.b::NAME__ renders NAME with "this" set to the value, or to each element.
	 */
	public String render(String name, Location location) throws IOException {
		if(templates.containsKey(name)) {
			SegmentedOutput output = new SegmentedOutput();
			templates.get(name).render(output, location, "body");
			return output.getStream("body").toString();
		}
		InputStream in = getClass().getClassLoader().getResourceAsStream("templates/" + name + ".html");
		if(in == null) {
			throw new IOException("No template " + name);
		}
		String text = IOUtils.toString(in, StandardCharsets.UTF_8);
		in.close();
		StringBuilder sb = new StringBuilder();
		Matcher m = TEMPLATE_VALUE.matcher(text);
		int last = 0;
		while(m.find()) {
			sb.append(text, last, m.start());
			last = m.end();
			String[] path = m.group(1).split("\\.");
			Object value = location.get(path[0]);
			for(int i = 1; i < path.length && value != null; i++) {
				value = Location.property(value, path[i]);
			}
			if(m.group(2) != null) {
				for(Object element : value instanceof Iterable ? (Iterable<?>)value : Collections.singletonList(value)) {
					Location child = new Location(location);
					child.put("this", element);
					sb.append(render(m.group(2), child));
				}
			}
			else if(value instanceof StringBuilder) {
				sb.append(value);
			}
			else if(value != null) {
				sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
			}
		}
		return sb.append(text.substring(last)).toString();
	}
}
