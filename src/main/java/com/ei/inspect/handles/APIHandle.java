/*
 * Serves a JSON and text API under /api/v1 for a tablet client that works with buildings,
 * contacts, addresses, inspections, no-shows and pictures. Read endpoints pass their queries to
 * DataService and return its results for the framework to serialize. Each sync endpoint reads a
 * JSON array from the request body with Jackson, saves each element through DataService, and
 * returns the saved objects in input order. Image endpoints work with two directories under the
 * app root: uploaded pictures in static_content/inspection-img and reduced copies in
 * static_content/tablet-img. Role-protected endpoints call isAllowed first, which throws before
 * any data is read or written.
 */
package com.ei.inspect.handles;

import com.ei.inspect.data.Address;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.ContactInfo;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.NoShow;
import com.ei.inspect.exceptions.APIAuthFailureException;
import com.ei.inspect.services.CompositeDateFormat;
import com.ei.inspect.services.DataService;
import com.ei.inspect.wobs.FileReport;
import com.ei.inspect.wobs.PictureUpload;
import com.emergentideas.utils.DateUtils;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.WebAppLocation;
import com.emergentideas.webhandle.exceptions.CouldNotHandle;
import com.emergentideas.webhandle.files.StreamableResourceSink;
import com.emergentideas.webhandle.json.JSON;
import com.emergentideas.webhandle.output.NoResponse;
import com.emergentideas.webhandle.output.ResponsePackage;
import com.emergentideas.webhandle.output.Template;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Path("/api/v1")
@Resource(type=APIHandle.class)
public class APIHandle {
	/**
	 * Sink that receives uploaded pictures, named by picture id plus a .png or .jpg extension.
	 */
	protected @Resource StreamableResourceSink inspectionImages;
	protected @Resource DataService dataService;
	
	/**
	 * Composite date format combining a short date format and an ISO timestamp format
	 */
	protected DateFormat compositeFormat;
	
	/**
	 * Chooses what /needed-images returns: city follow-up images when true, otherwise
	 * findNeededImages(4).
	 */
	protected boolean sendAllProblemImages = false;

	
	/**
	 * Built on first use and cached in the field, so later calls reuse the same instance. The
	 * first format takes month/day/year dates and the second takes UTC timestamps with
	 * milliseconds.
	 */
	protected DateFormat getCompositeFormat() {
		if(compositeFormat == null) {
			DateFormat dfOne = new SimpleDateFormat("MM/dd/yyyy");
			// Pinned to GMT so the literal 'Z' suffix is read as UTC rather than server local
			// time.
			DateFormat dfTwo = DateUtils.newDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "GMT");
			compositeFormat = new CompositeDateFormat(dfOne, dfTwo);
		}
		
		return compositeFormat;
	}
	
	/**
	 * The id segment must be all digits. allSectors is passed through unchanged to the data
	 * service.
	 */
	@Path("/available-inpsection-times/{id:\\d+}")
	@GET
	@JSON("deep")
	public Object getAvailableInspectionTimesForBuilding(Integer id, boolean allSectors, Location location) {

		return dataService.getPossibleTimesForBuilding(id, allSectors);
	}
	
	@Path("/taken-inpsection-times/{date}")
	@GET
	@JSON("deep")
	public Object getTakenInspectionTimes(Date date) {
		
		
		// Returns displays from the given instant up to 86,400,000 ms (one day) later.
		return dataService.getInspectionDisplays(date, new Date(date.getTime() + org.apache.commons.lang.time.DateUtils.MILLIS_PER_DAY));
	}
	
	@Path("/connection-test")
	@Template
	@ResponsePackage("body-only")
	public Object connectionTest() {
		// Needs no credentials, so a client can test reachability apart from login.
		return "connection-good";
	}
	
	@Path("/password-test")
	@Template
	@ResponsePackage("body-only")
	public Object passwordTest(HttpServletRequest request) {
		// The boolean result is ignored because isAllowed throws on failure; reaching the return
		// means the roles check passed.
		isAllowed(request);
		return "connection-good";
	}
	
	@Path("/building/all")
	@GET
	@JSON({"deep", "default"})
	public Object getAllBuildings(HttpServletRequest request) {
		isAllowed(request);
		return dataService.getAllBuildings();
	}
	
	@Path("/inspection-appointments/all")
	@GET
	@JSON({"default"})
	public Object getAllInspectionAppointments(HttpServletRequest request) {
		isAllowed(request);
		
		// The window starts one day before now and ends one year after that start. For a call at
		// time T, that is T minus 1 day through T minus 1 day plus 1 year.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		Date start = c.getTime();
		c.add(Calendar.YEAR, 1);
		Date end = c.getTime();
		return this.dataService.getInspectionDisplays(start, end);
	}
	
	
	@Path("/picture/sizes")
	@JSON({"default"})
	public Object getPictureSizes(HttpServletRequest request, Location location, String ids) throws IOException {
		isAllowed(request);
		
		// Same directory that genImages uses as the source for tablet images.
		File imagesRoot = new File(new File(new WebAppLocation(location).getAppRootLocationOnDisk()), "static_content/inspection-img");
		
		Map<String, FileReport> results = new HashMap<String, FileReport>();
		
		for(File child : imagesRoot.listFiles()) {
			String name = child.getName();
			if(!name.endsWith(".jpg") && !name.endsWith(".png")) {
				// bail, not an image
			}
			else {
				// Drops the four-character extension, so "123.jpg" gives id "123". If both 123.jpg
				// and 123.png exist, the one listed later replaces the other in the map.
				String id = name.substring(0, name.length() - 4);
				results.put(id, new FileReport(id, name, child.length()));			
			}
		}
		
		
		return results;
	}
	
	@Path("/past-inspections/inspection")
	@JSON({"default"})
	public Object getPastInspections(HttpServletRequest request, String ids) {
		isAllowed(request);
		
		// ids is comma-separated, for example "4,17,20" becomes [4, 17, 20]. An empty or
		// non-numeric entry makes parseInt throw NumberFormatException.
		String [] parts = ids.split(",");
		List<Integer> intParts = new ArrayList<Integer>();
		for(int i = 0; i < parts.length; i++) {
			intParts.add(Integer.parseInt(parts[i]));
		}

		List<Inspection> inspections = dataService.getInspections(intParts);
		
		return inspections;
	}
	
	@Path("/past-inspections/ids")
	@GET
	@JSON({"default"})
	public Object getPastInspectionIds(HttpServletRequest request) {
		isAllowed(request);
		
		List<Integer> ids = new ArrayList<Integer>();
		// Loads every inspection only to collect its id.
		for(Inspection insp : dataService.getAllInspections()) {
			ids.add(insp.getId());
		}
		
		return ids;
	}
	
	
	@Path("/address/sync")
	@POST
	@JSON({"deep", "default"})
	public Object syncAddresses(HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException {
		isAllowed(request);
		
		List<Address> result = new ArrayList<Address>();
		
		ObjectMapper om = new ObjectMapper();
		
		// Fields the client sends that the server type lacks are ignored instead of failing the
		// whole request.
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<Address> l = om.readValue(request.getInputStream(), new TypeReference<List<Address>>(){});
		
		for(Address a : l) {
			// Returns what updateAddress gives back, not the parsed input object.
			result.add(dataService.updateAddress(a));
		}
		
		return result;
	}
	
	@Path("/contact/sync")
	@POST
	@JSON({"deep", "default"})
	public Object syncContacts(HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException {
		isAllowed(request);
		
		List<ContactInfo> result = new ArrayList<ContactInfo>();
		
		ObjectMapper om = new ObjectMapper();
		
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<ContactInfo> l = om.readValue(request.getInputStream(), new TypeReference<List<ContactInfo>>(){});
		
		for(ContactInfo a : l) {
			result.add(dataService.updateContactInfo(a));
		}
		
		return result;
	}
	
	@Path("/building/sync")
	@POST
	@JSON({"deep", "default"})
	public Object syncBuildings(HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException {
		isAllowed(request);
		
		List<Building> result = new ArrayList<Building>();
		
		ObjectMapper om = new ObjectMapper();
		
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<Building> l = om.readValue(request.getInputStream(), new TypeReference<List<Building>>(){});
		
		for(Building a : l) {
			result.add(dataService.updateBuilding(a));
		}
		
		return result;
	}
	
	@Path("/inspection/sync")
	@POST
	@JSON({"deep", "default"})
	public Object syncInspections(HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException {
		isAllowed(request);
		
		List<Inspection> result = new ArrayList<Inspection>();
		
		ObjectMapper om = new ObjectMapper();
		// Lets Inspection date fields in the body be parsed with the composite format described at
		// getCompositeFormat.
		DateFormat df = getCompositeFormat();
		
		om.setDateFormat(df);
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<Inspection> l = om.readValue(request.getInputStream(), new TypeReference<List<Inspection>>(){});
		
		for(Inspection a : l) {
			result.add(dataService.updateInspection(a));
		}
		
		return result;
	}
	
	@Path("/noshow/sync")
	@POST
	@JSON({"deep", "default"})
	public Object syncNoShow(HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException {
		isAllowed(request);
		
		List<NoShow> result = new ArrayList<NoShow>();
		
		ObjectMapper om = new ObjectMapper();
		
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<NoShow> l = om.readValue(request.getInputStream(), new TypeReference<List<NoShow>>(){});
		
		for(NoShow a : l) {
			// The id sent by the client is kept as clientId and the id is cleared before save. The
			// returned objects are the same instances after save.
			a.setClientId(a.getId());
			a.setId(null);
			dataService.save(a);
			result.add(a);
		}
		
		return result;
	}
	
	@Path("/save-picture")
	@POST
	@Template
	@ResponsePackage("body-only")
	public Object savePicture(HttpServletRequest request) throws JsonParseException, JsonMappingException, IOException {

		isAllowed(request);
		ObjectMapper om = new ObjectMapper();
		
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<PictureUpload> l = om.readValue(request.getInputStream(), new TypeReference<List<PictureUpload>>(){});
		boolean wrote = false;

		// An exception on any picture returns "server-error"; pictures written before it stay
		// written.
		try {
			for(PictureUpload pu : l) {
				// Case-insensitive match; any other mime type, including null, is stored as .jpg.
				if("image/png".equalsIgnoreCase(pu.getMimeType())) {
					inspectionImages.write(pu.getId() + ".png", getBytes(pu));
				}
				else {
					inspectionImages.write(pu.getId() + ".jpg", getBytes(pu));
				}
				wrote = true;
			}
		}
		catch(Exception e) {
			return "server-error";
		}

		// Reached only when the array was empty, since a failing first write already returned
		// "server-error".
		if(!wrote) {
			throw new IllegalArgumentException("Got no data to write for picture.");
		}
		return "connection-good";
	}

	protected void genImages(Location location, int days) {
		WebAppLocation wal = new WebAppLocation(location);
		File root = new File(wal.getAppRootLocationOnDisk());
		// Passes the day count with the inspection-img directory as source and tablet-img as
		// destination.
		dataService.makeSmallTabletImages(days,
				new File(root, "static_content/inspection-img").getPath(),
					new File(root, "static_content/tablet-img").getPath());
	}
	
	protected void genFollowupImages(Location location) {
		WebAppLocation wal = new WebAppLocation(location);
		File root = new File(wal.getAppRootLocationOnDisk());
		// Same source and destination directories as genImages, without a day limit.
		dataService.makeSmallTabletAllProblemBuildingImages(
				new File(root, "static_content/inspection-img").getPath(),
					new File(root, "static_content/tablet-img").getPath());
	}
	
	
	@Path("/gen-tablet-images")
	@GET
	public Object genTabletImages(Location location) {
		// Builds tablet images with a 30-day window.
		genImages(location, 30);
		return "done";
	}
	
	@Path("/gen-followup-tablet-images")
	@GET
	public Object genFollowupTabletImages(Location location) {
		genFollowupImages(location);
		return "done";
	}

	
	@Path("/tablet-image/{imageName}")
	@GET
	public Object getTabletImage(Location location, String imageName, HttpServletResponse response) throws Exception {
		// Blank names, names containing "..", and names starting with "~" all return null before
		// any file path is built.
		if(StringUtils.isBlank(imageName)) {
			return null;
		}
		
		imageName = imageName.trim();
		if(imageName.contains("..")) {
			return null;
		}
		if(imageName.startsWith("~")) {
			return null;
		}
		
		WebAppLocation wal = new WebAppLocation(location);
		File root = new File(wal.getAppRootLocationOnDisk());
		File tabletImages = new File(root, "static_content/tablet-img");
		File imgFile = new File(tabletImages, imageName);
		
		if(!imgFile.exists()) {
			// A missing file returns an empty anonymous CouldNotHandle subclass instead of
			// throwing.
			return new CouldNotHandle() {};
		}
		
		// Allocates the whole file at once, sized from its length cast to int, then reads it fully
		// before closing the stream.
		byte [] content = new byte[(int) imgFile.length()];
		FileInputStream contentStream = new FileInputStream(imgFile);
		
		try {
			IOUtils.readFully(contentStream, content);
		}
		finally {
			IOUtils.closeQuietly(contentStream);
		}
		
		// The body is the Base64 text of the image, not raw bytes. Returning NoResponse tells the
		// framework the output was already written.
		response.getOutputStream().write(Base64.encodeBase64(content));
		response.getOutputStream().flush();
		
		return new NoResponse();
	}
	
	
	@Path("/needed-images")
	@GET
	@JSON
	public Object findNeededImages(Location location) {
		if(this.sendAllProblemImages) {
			return dataService.findCityFollowupImages();
		}
		// Passes 4 to the data service.
		return dataService.findNeededImages(4);
	}
	

	
	/**
	 * Blank data gives an empty array, which the sink still writes.
	 */
	protected byte[] getBytes(PictureUpload upload) {
		String s = upload.getData();
		if(StringUtils.isBlank(s)) {
			return new byte[0];
		}
		
		// strip a data URL prefix such as "data:image/png;base64,"
		int index = s.indexOf(',');
		// Keeps only the text after the first comma, so "data:image/png;base64,AAAA" becomes
		// "AAAA". With no comma, indexOf gives -1 and substring(0) keeps the whole string.
		s = s.substring(index + 1);
		
		return Base64.decodeBase64(s);
	}
	
	/**
	 * Passes callers in either the administrators or the inspectors role. Any other caller gets
	 * APIAuthFailureException, so this method never returns false.
	 */
	protected boolean isAllowed(HttpServletRequest request) {
		if (!request.isUserInRole("administrators") && !request.isUserInRole("inspectors")) {
			throw new APIAuthFailureException();
		}
		
		return true;
	}

	/**
	 * Read by findNeededImages on every request.
	 */
	public boolean isSendAllProblemImages() {
		return sendAllProblemImages;
	}

	public void setSendAllProblemImages(boolean sendAllProblemImages) {
		this.sendAllProblemImages = sendAllProblemImages;
	}
}
