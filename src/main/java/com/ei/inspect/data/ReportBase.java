package com.ei.inspect.data;

import com.ei.inspect.wobs.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps a count of buildings per inspector name.
 */
public class ReportBase {

	protected Map<String, Integer> byInspectorCount = new HashMap<String, Integer>();
	
	/**
	 * Adds the inspector to the report of buildings by inspector count. 
	 * 
	 * @param inspector
	 */
	public void addInspector(String inspector) {
		this.addInspector(inspector, 1);
	}
	
	/**
	 * Adds the inspector to the buildings by inspector count, but 
	 * the total added may be greater than 1, if this inspector inspected
	 * multiple buildings. 
	 * @param inspector
	 * @param count
	 */
	public void addInspector(String inspector, int count) {
		// Null, empty or whitespace-only names are counted under "unknown", so they all share one
		// entry.
		if(StringUtils.isBlank(inspector)) {
			inspector = "unknown";
		}
		
		Integer i = this.byInspectorCount.get(inspector);
		if(i == null) {
			i = 0;
		}
		// The count is added as given, so a negative count lowers the total.
		i += count;
		
		this.byInspectorCount.put(inspector, i);
	}
	
	
	/**
	 * Entries follow HashMap order, so the listing order is not fixed. Counts are turned into
	 * strings.
	 */
	public List<KeyValue> getInspectorCountEntries() {
		List<KeyValue> result = new ArrayList<KeyValue>();
		for(Map.Entry<String, Integer> entry : this.byInspectorCount.entrySet()) {
			result.add(
				new KeyValue(
					entry.getKey(), 
					"" + entry.getValue()
				)
			);
		}
		
		return result;
	}


	public Map<String, Integer> getByInspectorCount() {
		return byInspectorCount;
	}


	public void setByInspectorCount(Map<String, Integer> byInspectorCount) {
		this.byInspectorCount = byInspectorCount;
	}
	
}
