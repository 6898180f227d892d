/*
 * Describes one task by its description, limit, score and finish values, read from a JSON object
 * through the static parse.
 */
package com.galdelin.szpaper.entity;

import com.alibaba.fastjson.JSONObject;

public class TaskList {

	private String taskDesc;
	private int taskLimit;
	private int taskScore;
	private int taskFinish;

	/**
	 * Assigns fields directly instead of through the setters, and returns null for a null json.
	 * fastjson's getIntValue gives 0 for any of the three numeric keys that is missing, while a
	 * missing taskDesc stays null.
	 */
	public static TaskList parse(JSONObject json) {
		TaskList obj = null;
		if (json != null) {
			obj = new TaskList();

			obj.taskDesc = json.getString("taskDesc");
			obj.taskLimit = json.getIntValue("taskLimit");
			obj.taskScore = json.getIntValue("taskScore");
			obj.taskFinish = json.getIntValue("taskFinish");
		}
		return obj;
	}

	public String getTaskDesc() {
		return taskDesc;
	}

	public void setTaskDesc(String taskDesc) {
		this.taskDesc = taskDesc;
	}

	public int getTaskLimit() {
		return taskLimit;
	}

	public void setTaskLimit(int taskLimit) {
		this.taskLimit = taskLimit;
	}

	public int getTaskScore() {
		return taskScore;
	}

	public void setTaskScore(int taskScore) {
		this.taskScore = taskScore;
	}

	public int getTaskFinish() {
		return taskFinish;
	}

	public void setTaskFinish(int taskFinish) {
		this.taskFinish = taskFinish;
	}

}
