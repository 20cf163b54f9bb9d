/*
 * A serializable record for one person: the constructor sets facebook_id and display_name, and
 * rsvp and user_id stay null until assigned.
 */
package com.bradatix.showup.sections.event.people;

import java.io.Serializable;

public class People implements Serializable{
	public String facebook_id=null;
	public String display_name=null;
	public String rsvp=null;
	public String user_id=null;
	
	public People(String facebook_id,String display_name){
		this.facebook_id=facebook_id;
		this.display_name=display_name;
	}
}
