/*
 * Carries an event between screens and receivers as a Serializable intent extra, with plain
 * getters and setters over its fields.
 */
package com.BraveBex.Domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A scheduled event. Days hold Calendar.DAY_OF_WEEK values, and alarm id i belongs to day i.
 * An end hour of -1 means the event has no end time.
 */
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;
	private int eventId;
	/**
	 * Id of the stored profile to apply; AddDateTimeActivity finds it from the name selected.
	 */
	private int idToProfile;
	/**
	 * Kept the same length and order as daysOfWeek; AddDateTimeActivity makes one id per selected
	 * day.
	 */
	private ArrayList<Integer> alarmIds = new ArrayList<Integer>();
	private int startHour;
	private int startMinutes;
	/**
	 * Both end fields start at -1, so a new Event has no end time until one is set.
	 */
	private int endHour = -1;
	private int endMinutes = -1;
	/**
	 * Values 1 to 7 as Calendar.DAY_OF_WEEK, which AddDateTimeActivity uses to index its day
	 * boxes.
	 */
	private ArrayList<Integer> daysOfWeek = new ArrayList<Integer>();
	// "Once" or "Weekly"
	private String recurring;

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getIdToProfile() {
		return idToProfile;
	}

	public void setIdToProfile(int idToProfile) {
		this.idToProfile = idToProfile;
	}

	/**
	 * Returns the list itself, not a copy, so a caller's changes alter the event.
	 */
	public ArrayList<Integer> getAlarmIds() {
		return alarmIds;
	}

	public void setAlarmIds(ArrayList<Integer> alarmIds) {
		this.alarmIds = alarmIds;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinutes() {
		return startMinutes;
	}

	public void setStartMinutes(int startMinutes) {
		this.startMinutes = startMinutes;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinutes() {
		return endMinutes;
	}

	public void setEndMinutes(int endMinutes) {
		this.endMinutes = endMinutes;
	}

	public ArrayList<Integer> getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(ArrayList<Integer> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public String getRecurring() {
		return recurring;
	}

	public void setRecurring(String recurring) {
		this.recurring = recurring;
	}
}
