/*
 * Serializable record of one poll option, kept as public string fields with no behaviour.
 */
package com.bradatix.showup.sections.event.poll;

import java.io.Serializable;

public class Option implements Serializable{
	
	
	public String poll_id;
	public String poll_option_id;
	public String agree;
	public String pending;
	public String name;

	public String question_name;
	public String type;
	public String my_choice;

}
