/*
 * Groups the three listener types that deliver announcement results: a list, a single item, or a
 * map of lists keyed by a string.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.announcement.Announcement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文章接口的回调
 */
public interface AnnouncementCallbacks {

    interface AnnouncementListCallback {

        void onAnnouncementsLoaded(ArrayList<Announcement> items);
    }

    interface AnnouncementCallback {
        void onAnnouncementLoaded(Announcement item);

    }

    interface AnnouncementMapCallback {
        void onAnnouncementsGrouped(HashMap<String, ArrayList<Announcement>> map);
    }
}
