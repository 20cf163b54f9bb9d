/*
 * Gson mapping for a web search JSON response. The top-level "d" object holds a results list, and
 * each item carries a media URL and a nested thumbnail.
 */
package com.bradatix.showup;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchWebResult {

    @SerializedName("d")
    public SearchWebResultList searchWebResultList;

    public class SearchWebResultList {

        public List<SearchWebResultItem> results;
        
        public class SearchWebResultItem {

            @SerializedName("MediaUrl")
            public String mediaUrl;
            
            /**
             * The thumbnail's own "MediaUrl" key maps to thumbnailMediaUrl, so the same JSON key
             * fills a different field at each level.
             */
            @SerializedName("Thumbnail")
            public Thumbnail thumbnail;
            
            public class Thumbnail {
                @SerializedName("MediaUrl")
                public String thumbnailMediaUrl;        
            }
            
        }
        
    }
  

}
