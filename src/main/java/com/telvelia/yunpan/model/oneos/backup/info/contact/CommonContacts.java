package com.telvelia.yunpan.model.oneos.backup.info.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Beans of the NAS contacts backup (/oneapi/backup, method "contacts"), read and written by Gson.
 */
public class CommonContacts {

    /** One phone contact as it is backed up and restored. */
    public static class ContactsBean {
        private String name;
        private List<String> phones = new ArrayList<>();
        private List<String> emails = new ArrayList<>();

        public ContactsBean(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getPhones() {
            return phones;
        }

        public List<String> getEmails() {
            return emails;
        }
    }

    /** One backup on the NAS: its id, number of contacts, time (s) and the phone it came from. */
    public static class BackupRecordsItem {
        private int id;
        private Integer count;
        private long create_at;
        private String client;
        private String cli_sn;
        private String cli_ver;
        private String app_ver;

        public int getId() {
            return id;
        }

        public Integer getCount() {
            return count;
        }

        public long getCreateTime() {
            return create_at;
        }

        public String getCliVer() {
            return cli_ver;
        }
    }
}
