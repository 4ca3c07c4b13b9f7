/*
 * The backend stand-in's group chat (see Backend.java): groups of riders ("user") and drivers
 * ("driver"), each member known by id and type, and the messages of each group.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps chat groups in memory and answers the /chat/ paths: listing every rider and driver,
 * creating and editing groups, adding and removing members, and storing and listing messages.
 * Members are stored as "type:id" strings, and only ids found among the store's drivers or riders
 * are added. Names and pictures are looked up again each time members or messages are listed. A
 * new group's id is the group count plus one at creation, and every path except listing users,
 * listing groups and adding a group needs an existing group id.
 */
public class Chat {

    public static class Group {
        public int id;
        public String title, image = "", createdBy, createdByType;
        /** Members as "type:id". */
        public final List<String> members = new ArrayList<>();
        public final List<Map<String, String>> messages = new ArrayList<>();
    }

    private final Store store;
    public final Map<Integer, Group> groups = new LinkedHashMap<>();

    Chat(Store store) {
        this.store = store;
    }

    /** A rider's or driver's name, picture and existence: null when nobody has that id and type. */
    private String[] person(String id, String type) {
        if (type.equals("driver")) {
            Map<String, String> driver = store.drivers.get(Integer.valueOf(id.matches("\\d+") ? id : "0"));
            return driver == null ? null : new String[]{driver.get("first_name") + " " + driver.get("last_name"), driver.get("picture")};
        }
        for (Map<String, String> rider : store.rides.riders.values()) {
            if (rider.get("id").equals(id)) {
                return new String[]{rider.get("first_name") + " " + rider.get("last_name"), rider.get("picture")};
            }
        }
        return null;
    }

    private JSONObject member(String key) throws JSONException {
        String[] typeAndId = key.split(":");
        String[] person = person(typeAndId[1], typeAndId[0]);
        return new JSONObject().put("member_id", typeAndId[1]).put("member_type", typeAndId[0])
                .put("name", person == null ? "" : person[0]).put("user_picture", person == null || person[1] == null ? "" : person[1]);
    }

    private void addMembers(Group group, String ids, String types) {
        String[] idList = ids.split(","), typeList = types.split(",");
        for (int i = 0; i < idList.length && i < typeList.length; i++) {
            String key = typeList[i].trim() + ":" + idList[i].trim();
            if (person(idList[i].trim(), typeList[i].trim()) != null && !group.members.contains(key)) {
                group.members.add(key);
            }
        }
    }

    private String saveImage(Backend.Request r, Group group) {
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) {
            return group.image;
        }
        String name = "group" + group.id + "-" + store.uploads.size() + ".jpg";
        store.uploads.put(name, image);
        return r.host + "/uploads/" + name;
    }

    Object answer(Backend.Request r) throws JSONException {
        if (r.path.equals("/chat/listusers")) {
            JSONArray users = new JSONArray();
            for (Map<String, String> rider : store.rides.riders.values()) {
                users.put(new JSONObject().put("id", rider.get("id")).put("first_name", rider.get("first_name"))
                        .put("last_name", rider.get("last_name")).put("picture", rider.get("picture")).put("type", "user"));
            }
            for (Map<String, String> driver : store.drivers.values()) {
                users.put(new JSONObject().put("id", driver.get("id")).put("first_name", driver.get("first_name"))
                        .put("last_name", driver.get("last_name")).put("picture", driver.get("picture")).put("type", "driver"));
            }
            return Backend.ok().put("users", users);
        }
        if (r.path.equals("/chat/viewgroups")) {
            JSONArray list = new JSONArray();
            for (Group group : groups.values()) {
                if (group.members.contains(r.get("member_type") + ":" + r.get("member_id"))) {
                    list.put(new JSONObject().put("id", String.valueOf(group.id)).put("image", group.image)
                            .put("title", group.title).put("created_by", group.createdBy).put("created_by_type", group.createdByType));
                }
            }
            return Backend.ok().put("users", list);
        }
        if (r.path.equals("/chat/addgroup")) {
            if (r.get("title").isEmpty() || person(r.get("created_by"), r.get("created_by_type")) == null) {
                return Backend.error(401);
            }
            Group group = new Group();
            group.id = groups.size() + 1;
            group.title = r.get("title");
            group.createdBy = r.get("created_by");
            group.createdByType = r.get("created_by_type");
            group.members.add(group.createdByType + ":" + group.createdBy);
            addMembers(group, r.get("members"), r.get("members_type"));
            group.image = saveImage(r, group);
            groups.put(group.id, group);
            return Backend.ok().put("id", group.id);
        }
        Group group = groups.get(Integer.valueOf(r.get("id").matches("\\d+") ? r.get("id") : "0"));
        if (group == null) {
            return Backend.error(415);
        }
        String member = r.get("member_type") + ":" + r.get("member_id");
        switch (r.path) {
            case "/chat/editgroup":
                if (!r.get("title").isEmpty()) {
                    group.title = r.get("title");
                }
                group.image = saveImage(r, group);
                return Backend.ok();
            case "/chat/viewgroupmembers": {
                JSONArray members = new JSONArray();
                for (String key : group.members) {
                    members.put(member(key));
                }
                return Backend.ok().put("users", members);
            }
            case "/chat/addmembers":
                addMembers(group, r.get("members"), r.get("members_type"));
                return Backend.ok();
            case "/chat/leavegroup":
                if (!group.members.remove(member)) {
                    return Backend.error(414);
                }
                return Backend.ok();
            case "/chat/sendmessage": {
                if (!group.members.contains(member) || r.get("message").isEmpty()) {
                    return Backend.error(414);
                }
                Map<String, String> message = new LinkedHashMap<>();
                message.put("member", member);
                message.put("message", r.get("message"));
                message.put("created_at", Rides.time(System.currentTimeMillis()));
                group.messages.add(message);
                return messages(group);
            }
            case "/chat/viewchat":
                return messages(group);
            default:
                return null;
        }
    }

    private JSONObject messages(Group group) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map<String, String> message : group.messages) {
            list.put(member(message.get("member")).put("message", message.get("message")).put("created_at", message.get("created_at")));
        }
        return Backend.ok().put("users", list);
    }
}
