/*
 * Fetches crawler results for one category in the background and hands them to a listener on the
 * UI thread. doInBackground asks the server for service names in the device language. It then
 * queries the guide service named in the string resources, followed by each listed service. For
 * each service it publishes one entry, then one per data item. onProgressUpdate passes each entry
 * to the OnServiceFound listener, which must be set before execute.
 */
package com.evverex.hire.localguide.businessLogic;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Locale;

public class CrawlerManager extends AsyncTask<String, CrawlerManager.ProgressData, Object>  {
	private OnServiceFound onServiceFound;
	
	/**
	 * One progress entry; data stays null for the entry that announces a service.
	 */
	static class ProgressData {
		ObjectNode data; 
		String service; 
	}
	
	public void setOnServiceFound(OnServiceFound onServiceFound) {
		this.onServiceFound = onServiceFound;
	}

	@Override
	protected Object doInBackground(String ...strings) {
		String idCategory = strings[0];
		ArrayNode services = Rapi.getCrawlerServices(Locale.getDefault().getLanguage(), idCategory);
		if (services == null) services = Constants.objectMapper.createArrayNode();
		// Index -1 is the guide service run before the server list, so a missing or empty list
		// still queries the guide.
		for (int indexService=-1; indexService<services.size(); indexService++) {
			
			String service;
			if (indexService == -1) service = MyApplication.getAppContext().getString(R.string.guide);
			else service = services.get(indexService).asText();
			
			ProgressData progressData = new ProgressData();
			progressData.service = service;
			
			ArrayNode datas = Rapi.getCrawlerServiceData(Locale.getDefault().getLanguage(), idCategory, service);
			// The service entry is published even when its data fetch returns null.
			publishProgress(progressData);
			if (datas == null) continue;
			
			for (int indexData=0; indexData<datas.size(); indexData++) {
				ObjectNode data = (ObjectNode)datas.get(indexData);
				ProgressData progressDataData = new ProgressData();
				progressDataData.data = data;
				progressDataData.service = service;
				publishProgress(progressDataData);
			}
		}		
		return null;
	}
			
	public interface OnServiceFound {
	    void onServiceFound(String service, ObjectNode data);
	}

	@Override
	protected void onProgressUpdate(ProgressData... values) {
		onServiceFound.onServiceFound(values[0].service, values[0].data);
	}
}
