package com.ei.inspect.services;

import com.ei.inspect.data.Address;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.Configuration;
import com.ei.inspect.data.ContactInfo;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.InspectionResult;
import com.ei.inspect.data.InspectionScheduleSet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.persistence.EntityManager;

import org.apache.commons.lang.time.DateUtils;

public class DataService {

	/** The widest a tablet image is */
	protected static final int TABLET_IMAGE_WIDTH = 640;

	@Resource
	protected EntityManager entityManager;

	/**
	 * Returns the start times in the inspection schedule sets open to the building's
	 * sector (any set when allSectors is true), one every appointment length, whose
	 * appointment would not overlap one already made.
	 */
	public List<Date> getPossibleTimesForBuilding(Integer buildingId, boolean allSectors) {
		Building building = entityManager.find(Building.class, buildingId);
		// In milliseconds: 30 minutes is 1,800,000. A null appointment length throws here.
		long length = getConfiguration().getAppointmentMinutes() * DateUtils.MILLIS_PER_MINUTE;
		List<Long> taken = new ArrayList<Long>();
		// Open appointments of every building block a time, not only this building's.
		for(Inspection appointment : entityManager.createQuery("select i from Inspection i where i.inspectionResult = :r", Inspection.class)
				.setParameter("r", InspectionResult.UNINSPECTED).getResultList()) {
			if(appointment.getInspectionDate() != null) {
				taken.add(appointment.getInspectionDate().getTime());
			}
		}
		
		List<Date> times = new ArrayList<Date>();
		// Sets are read by start, so times come out ordered by their set's start.
		for(InspectionScheduleSet set : entityManager.createQuery("select s from InspectionScheduleSet s order by s.start", InspectionScheduleSet.class).getResultList()) {
			if(!allSectors && !set.getSectors().contains(building.getSector())) {
				continue;
			}
			for(long time = set.getStart().getTime(); time + length <= set.getEnd().getTime(); time += length) {
				final long start = time;
				// Two slots overlap when each starts before the other ends. With 30 minutes, an
				// appointment at 9:15 blocks both the 9:00 and 9:30 slots. Every appointment is
				// taken to last the current length.
				if(taken.stream().noneMatch(other -> other < start + length && start < other + length)) {
					times.add(new Date(time));
				}
			}
		}
		return times;
	}

	public List<Building> getAllBuildings() {
		return entityManager.createQuery("select b from Building b order by b.id", Building.class).getResultList();
	}

	/**
	 * Returns the appointments, inspections not yet conducted, from start up to end.
	 */
	public List<Inspection> getInspectionDisplays(Date start, Date end) {
		// Half-open: start is included, end is not.
		return entityManager.createQuery("select i from Inspection i where i.inspectionResult = :r and i.inspectionDate >= :s "
				+ "and i.inspectionDate < :e order by i.inspectionDate", Inspection.class)
				.setParameter("r", InspectionResult.UNINSPECTED).setParameter("s", start).setParameter("e", end).getResultList();
	}

	public List<Inspection> getInspections(List<Integer> ids) {
		return entityManager.createQuery("select i from Inspection i where i.id in :ids", Inspection.class).setParameter("ids", ids).getResultList();
	}

	public List<Inspection> getAllInspections() {
		return entityManager.createQuery("select i from Inspection i order by i.id", Inspection.class).getResultList();
	}

	public Address updateAddress(Address address) {
		return entityManager.merge(address);
	}

	public ContactInfo updateContactInfo(ContactInfo contact) {
		return entityManager.merge(contact);
	}

	/**
	 * Saves the building. Its inspections stay as they are: they are joined to it
	 * when they are saved.
	 */
	public Building updateBuilding(Building building) {
		// The saved inspections replace whatever the given building carries, so saving a building
		// never adds or drops inspections. A new building starts with none. The list is copied so
		// the merged building doesn't share the managed list.
		Building existing = building.getId() == null ? null : entityManager.find(Building.class, building.getId());
		building.setInspections(existing == null ? new ArrayList<Inspection>() : new ArrayList<Inspection>(existing.getInspections()));
		return entityManager.merge(building);
	}

	/**
	 * Saves the inspection and joins it to the inspections of the building its buildingId names.
	 */
	public Inspection updateInspection(Inspection inspection) {
		// merge returns the managed copy; the argument stays detached, so callers must use the
		// return value.
		Inspection saved = entityManager.merge(inspection);
		Building building = saved.getBuildingId() == null ? null : entityManager.find(Building.class, saved.getBuildingId());
		// merge gives the same managed instance for the same id, so saving again doesn't add it
		// twice.
		if(building != null && !building.getInspections().contains(saved)) {
			building.getInspections().add(saved);
		}
		return saved;
	}

	public void save(Object o) {
		entityManager.persist(o);
	}

	/**
	 * Writes a tablet sized copy of each picture of the inspections of the last days.
	 */
	public void makeSmallTabletImages(int days, String from, String to) {
		// Only inspections dated strictly after now minus days are included.
		Date since = DateUtils.addDays(new Date(), -days);
		for(Inspection inspection : getAllInspections()) {
			if(inspection.getInspectionDate() != null && inspection.getInspectionDate().after(since)) {
				makeSmallImages(inspection.getPictureIds(), from, to);
			}
		}
	}

	public void makeSmallTabletAllProblemBuildingImages(String from, String to) {
		makeSmallImages(findProblemBuildingPictureIds(), from, to);
	}

	/**
	 * Writes each picture &lt;id&gt;.png or &lt;id&gt;.jpg of the folder from as a JPEG
	 * &lt;id&gt;.jpg no wider than a tablet image into the folder to.
	 */
	protected void makeSmallImages(List<String> pictureIds, String from, String to) {
		for(String id : pictureIds) {
			// The .jpg is looked for first, then the .png. The output is always .jpg.
			File source = new File(from, id + ".jpg");
			if(!source.exists()) {
				source = new File(from, id + ".png");
			}
			try {
				// A missing file, or one ImageIO cannot read (read returns null), is skipped.
				BufferedImage image = source.exists() ? ImageIO.read(source) : null;
				if(image != null) {
					ImageIO.write(shrink(image), "jpg", new File(to, id + ".jpg"));
				}
			}
			catch(IOException e) {
				// One write failure stops the remaining pictures.
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Returns the image no wider than a tablet image, without transparency.
	 */
	protected BufferedImage shrink(BufferedImage image) {
		// Never enlarges, and the height keeps the ratio with a minimum of 1. For example,
		// 1920x1080 becomes 640x360. The RGB copy has no alpha, which the JPEG writer needs;
		// transparent areas come out black.
		int width = Math.min(TABLET_IMAGE_WIDTH, image.getWidth());
		int height = Math.max(1, image.getHeight() * width / image.getWidth());
		BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return small;
	}

	/**
	 * Returns the names of the tablet images of the last count inspections of each building.
	 */
	public List<String> findNeededImages(int count) {
		List<String> names = new ArrayList<String>();
		for(Building building : getAllBuildings()) {
			List<Inspection> inspections = building.getOrderedInspections();
			// The last count in order: with 5 inspections and a count of 2, the 4th and 5th. A
			// count above the size takes all.
			inspections.subList(Math.max(0, inspections.size() - count), inspections.size()).forEach(i -> i.getPictureIds().forEach(id -> names.add(id + ".jpg")));
		}
		return names;
	}

	/**
	 * Returns the names of the tablet images of the buildings whose status shows a problem.
	 */
	public List<String> findCityFollowupImages() {
		return findProblemBuildingPictureIds().stream().map(id -> id + ".jpg").collect(Collectors.toList());
	}

	/**
	 * Returns the picture ids of the buildings whose status is a violation or a city follow-up.
	 */
	protected List<String> findProblemBuildingPictureIds() {
		List<String> ids = new ArrayList<String>();
		for(Building building : getAllBuildings()) {
			if(building.getBuildingStatus() == InspectionResult.VIOLATION || building.getBuildingStatus() == InspectionResult.CITY_FOLLOWUP) {
				// Every inspection of the building, not just the one that set the status.
				for(Inspection inspection : building.getInspections()) {
					ids.addAll(inspection.getPictureIds());
				}
			}
		}
		return ids;
	}

	/**
	 * Returns the buildings with an inspection conducted from start to end.
	 */
	public List<Building> getAllBuildingsWithInspections(Date start, Date end) {
		return getAllBuildings().stream().filter(b -> b.getInspections().stream().anyMatch(i -> isConductedWithin(i, start, end))).collect(Collectors.toList());
	}

	/**
	 * Returns true if the inspection was conducted from the start day to the end day; a null date is no bound.
	 */
	public static boolean isConductedWithin(Inspection i, Date start, Date end) {
		// start is inclusive, and the end day is included through its midnight. For example, end
		// 3/31 00:00 admits dates before 4/1 00:00. Appointments and undated inspections never
		// count.
		return i.getInspectionResult() != InspectionResult.UNINSPECTED && i.getInspectionDate() != null
				&& (start == null || !i.getInspectionDate().before(start)) && (end == null || i.getInspectionDate().before(DateUtils.addDays(end, 1)));
	}

	/**
	 * Returns the one configuration, making it the first time.
	 */
	public Configuration getConfiguration() {
		// The lowest id wins. A new one is persisted, and gets its id, on first read.
		List<Configuration> found = entityManager.createQuery("select c from Configuration c order by c.id", Configuration.class).getResultList();
		if(found.isEmpty()) {
			Configuration configuration = new Configuration();
			entityManager.persist(configuration);
			return configuration;
		}
		return found.get(0);
	}

	/**
	 * Returns the buildings whose sanitation account another building has too.
	 */
	public List<Building> getBuildingsNeedingUniqueLogin() {
		// Every building of a shared account is returned, the first one included.
		return entityManager.createQuery("select b from Building b where b.sanitationAccount in (select o.sanitationAccount from Building o "
				+ "group by o.sanitationAccount having count(o) > 1) order by b.id", Building.class).getResultList();
	}

	/**
	 * Gives each building without one a supplementary login made of its account and its id.
	 */
	public void assignUniqueIds(List<Building> buildings) {
		for(Building building : buildings) {
			if(building.getSupplementaryLogin() == null || building.getSupplementaryLogin().trim().isEmpty()) {
				// For example, account A123 and id 17 give "A123-17". A null id or account comes
				// out as "null".
				building.setSupplementaryLogin(building.getSanitationAccount() + "-" + building.getId());
			}
		}
	}

	/**
	 * Deletes each inspection that repeats another of its building: the same date, result and inspector.
	 * @return how many were deleted
	 */
	public int deleteDuplicateInspections() {
		int deleted = 0;
		for(Building building : getAllBuildings()) {
			Set<String> seen = new HashSet<String>();
			// Removing through the iterator keeps the list in step with the deletes. The first of
			// each repeat, in list order, is kept.
			for(Iterator<Inspection> it = building.getInspections().iterator(); it.hasNext();) {
				Inspection i = it.next();
				// Date's text has second precision, so dates differing only in milliseconds count
				// as the same.
				if(!seen.add(i.getInspectionDate() + "|" + i.getInspectionResult() + "|" + i.getInspector())) {
					it.remove();
					entityManager.remove(i);
					deleted++;
				}
			}
		}
		return deleted;
	}
}
