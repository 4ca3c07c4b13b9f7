/*
 * Groups four plain holders of chat data, each a nested static class made only of fields with
 * getters and setters. Every value is a string, ids included. Several getters have names that
 * differ from their fields, such as getImage and getImageUrl for the picture.
 */
package com.zendevan.drivrrpartner.model;

/**
 * The chat's data: users that can be added to a group, groups, group members and messages.
 */
public class ChatData {

    /**
     * A person who can be added to a group. The id and the type together tell riders and drivers
     * apart.
     */
    public static class ChatUser {
        private String id, firstName, lastName, picture, type;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }

        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }

        /**
         * Returns the value given to setPicture.
         */
        public String getImage() { return picture; }
        public void setPicture(String picture) { this.picture = picture; }

        /** "user" for a rider, "driver" otherwise. */
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }

    /**
     * A chat group together with its creator's id and type.
     */
    public static class ChatGroup {
        private String id, image, title, createdBy, createdByType;

        /**
         * Returns the id given to setId, under a different name.
         */
        public String getGroupId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getImage() { return image; }
        public void setImage(String image) { this.image = image; }

        /**
         * Returns the value given to setTitle.
         */
        public String getName() { return title; }
        public void setTitle(String title) { this.title = title; }

        public String getCreatedBy() { return createdBy; }
        public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

        public String getCreatedByType() { return createdByType; }
        public void setCreatedByType(String createdByType) { this.createdByType = createdByType; }
    }

    /**
     * A member of a group, or a user ticked to become one.
     */
    public static class GroupMember {
        /**
         * The same shape is used for existing members and for users picked to join a group.
         */
        private String id, type, name, userPicture;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        /**
         * Returns the value given to setUserPicture.
         */
        public String getImage() { return userPicture; }
        public void setUserPicture(String userPicture) { this.userPicture = userPicture; }
    }

    /**
     * One message in a group, with its sender's id, type and picture. A name can be set but has no
     * getter.
     */
    public static class ChatMessage {
        private String memberId, name, userPicture, memberType, message, createdAt;

        public String getMemberId() { return memberId; }
        public void setMemberId(String memberId) { this.memberId = memberId; }

        public void setName(String name) { this.name = name; }

        public String getImageUrl() { return userPicture; }
        public void setUserPicture(String userPicture) { this.userPicture = userPicture; }

        public String getMemberType() { return memberType; }
        public void setMemberType(String memberType) { this.memberType = memberType; }

        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }

        /**
         * Returns the value given to setCreatedAt unchanged, with no date parsing.
         */
        public String getCreatedDate() { return createdAt; }
        public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    }
}
