/*
 * Serializable record of one poll option, plus a list of stance entries that pair a user id with
 * that user's stance.
 */
package com.bradatix.showup.sections.event.poll;

import java.io.Serializable;
import java.util.ArrayList;

public class QueryOption implements Serializable{
	
	public String poll_id;
	public String poll_option_id;
	public String name;
	public String question_name;
	public String type;
	public String my_choice;
	
	/**
	 * Stays null until setStance is called, so callers must allow for a null list.
	 */
	public ArrayList<stance> stance = null;
	
	public String agree;
	
	public String pending;
	
	
	public ArrayList<stance> getStance() {
		return stance;
	}
	public void setStance(ArrayList<stance> stance) {
		this.stance = stance;
	}

	public class stance{
		public String user_id;
		public String stance;
	}

	

}
