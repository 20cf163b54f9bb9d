/*
 * Serializable holder for a poll's type, question text and option list. The constructor stores the
 * given list itself, not a copy. It never assigns poll_id and the class has no setter, so
 * getPoll_id returns null for any Poll made here.
 */
package com.bradatix.showup.sections.event.poll;

import java.io.Serializable;
import java.util.List;

public class Poll implements Serializable {


	private String type = null;
	private String poll_id = null;
	private String question_name = null;
	private List<Option> options = null;

	
	public Poll(String type, String question_name, List<Option> options){
		
		this.type = type;
		this.question_name = question_name;
		this.options = options;		
	}
	
	
	public String getPoll_id() {
		return poll_id;
	}

	public List<Option> getOptions() {
		return options;
	}
	
	
	public String getQuestion_name() {
		return question_name;
	}

	public String getType() {
		return type;
	}
	
	

	

}
