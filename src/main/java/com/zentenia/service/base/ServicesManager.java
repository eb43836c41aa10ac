package com.zentenia.service.base;

import com.zentenia.service.ShapeService;

import java.util.ArrayList;
import java.util.List;

/**
 * The services whose presets the next processing run applies, in order, and the one being edited.
 */
public class ServicesManager {
	private static ServicesManager instance;
	private static final List<ShapeService> servicesQueue = new ArrayList<ShapeService>();
	private ShapeService currentService;

	public static synchronized ServicesManager instance() {
		if (instance == null) {
			instance = new ServicesManager();
		}
		return instance;
	}

	public static void addToQueue(ShapeService service) {
		servicesQueue.add(service);
	}

	public static List<ShapeService> getServicesQueue() {
		return servicesQueue;
	}

	public void setCurrentService(ShapeService service) {
		currentService = service;
	}
}
