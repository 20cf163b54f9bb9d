/*
 * Plain data holder that Gson fills from the me/friends response: a data array of friends, each
 * with an id, a name and a picture whose data holds a url. Fields are matched to JSON keys by
 * name.
 */
package com.bradatix.showup.facebook;

import java.util.ArrayList;

public class FriendList {
	public static class FriendData {
		public boolean is_silhouette = false;
		public String url = null;
	}
	
	public static class FriendPicture {
		public FriendData data = null;
	}
	
	
	public static class Friend {
		private FriendPicture picture = null;
		private String id = null;
		private String name = null;
		
		public FriendPicture getPicture() {
			return picture;
		}
		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
	}
	
	private ArrayList<Friend> data = null; 
	
	public void addFriend(Friend friend) {
		data.add(friend);
	}
	
	public ArrayList<Friend> getFriendList() {
		return data;
	}

}
