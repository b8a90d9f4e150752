/*
 * ORMLite entity for a job: ORMLite fills the fields through the no-argument constructor when
 * reading, and the nine-argument constructor builds a job from given values. That constructor
 * leaves address2, the update count, network and the bid, QC, maintenance and reAssigned flags at
 * their defaults, so they are set only through setters. toString gives a one-line summary of id,
 * name, status and end date.
 */
package com.ralvirex.cyprexx.reophoto.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORMLite table for a job. The id is the server's job id, not a generated one, because it goes
 * straight into the job URLs. Tasks, notes, photos and forms refer to it through job_id.
 */
@DatabaseTable
public class Job {

    /**
     * Supplied by the caller, not generated, so two Job objects with the same id map to the same
     * row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String address;

    @DatabaseField
    private String address2;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String zip;

    @DatabaseField
    private String contractorNote;

    /**
     * No setter; set only by the constructor or by ORMLite on read.
     */
    @DatabaseField
    private Date endDate;

    /**
     * 301 pending, 302 accepted, 303 complete.
     */
    @DatabaseField
    private int status;

    /**
     * Pending update count. Nothing raises it; it is lowered by applied changes and reset to 0.
     */
    @DatabaseField
    private int updates;

    /**
     * Type flags, all false until their setters are called.
     */
    @DatabaseField
    private boolean bid;

    @DatabaseField
    private boolean QC;

    @DatabaseField
    private boolean maintenance;

    @DatabaseField
    private boolean reAssigned;

    /**
     * No setter and nothing from the server; it stays false.
     */
    @DatabaseField
    private boolean returned;

    /**
     * 0 until setNetwork is called; the constructor does not take it.
     */
    @DatabaseField
    private int network;

    /**
     * Needed by ORMLite to build rows when reading.
     */
    public Job() {}

    /**
     * address2 is not an argument; it stays null until setAddress2.
     */
    public Job(int id, String name, String address, String city, String state, String zip,
               String contractorNote, Date endDate, int status) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.contractorNote = contractorNote;
        this.endDate = endDate;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getContractorNote() {
        return contractorNote;
    }

    public void setContractorNote(String contractorNote) {
        this.contractorNote = contractorNote;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUpdates() {
        return updates;
    }

    public void setUpdates(int updates) {
        this.updates = updates;
    }

    /**
     * There is no lower bound: subtracting 3 from a count of 2 leaves -1.
     */
    public void subtractUpdates(int number) {
        this.updates -= number;
    }

    public boolean isBid() {
        return bid;
    }

    public void setBid(boolean bid) {
        this.bid = bid;
    }

    public boolean isQC() {
        return QC;
    }

    public void setQC(boolean QC) {
        this.QC = QC;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public boolean isReAssigned() {
        return reAssigned;
    }

    public void setReAssigned(boolean reAssigned) {
        this.reAssigned = reAssigned;
    }

    public boolean isReturned() {
        return returned;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    @Override
    public String toString() {
        // Example: id 7, name Roof, status 302 and no end date give "ID: 7; Name: Roof; Status:
        // 302; End Date: null"; a null name also prints as null.
        String name = "";
        name = name + "ID: " + id + ";";
        // this.name is needed because the local variable name hides the field.
        name = name + " Name: " + this.name + ";";
        name = name + " Status: " + status + ";";
        name = name + " End Date: " + endDate;
        return name;
    }
}
