/*
 * Holds the scope and sizing of one balance re-calculation as a bean of private fields with a
 * getter and setter pair each. Nothing is checked or derived here, so whoever reads the parameters
 * decides what a null set or a zero count means.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

/**
 * Parameters of a balance re-calculation, sent as JSON to the partition task and to each material
 * batch it dispatches.
 */
public class BalanceReCalParams {

    /** Material batches allowed to run at the same time. */
    private int concurrency = 5;
    /** Materials per batch. */
    private int batchmatsize = 500;
    /**
     * Like the other set fields, this is null until set; the setter stores the caller's set
     * itself, so later changes to that set show through the getter.
     */
    private Set<Long> costAccColl;
    private Set<Long> owner;
    private Set<Long> storageOrg;
    private Set<Long> warehouse;
    private Set<Long> materialFrom;
    /**
     * This is a single id, unlike the set-valued materialFrom.
     */
    private Long materialTo;
    /**
     * This is null until set; unlike the primitive fields it has no default.
     */
    private Long period;
    /**
     * This is a primitive int, so it reads 0 when never set rather than null.
     */
    private int accountnum;
    /**
     * This is a material number kept as text, null until set.
     */
    private String startMatNum;
    private String endMatNum;
    /**
     * This is null until set, which is different from an empty set.
     */
    private Set<Long> materialIdSet;

    /**
     * This returns 5 unless a setter call changed it.
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * There is no range check, so a zero or negative value is stored as given.
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getBatchmatsize() {
        return batchmatsize;
    }

    /**
     * This accepts any int, including 0, with no check.
     */
    public void setBatchmatsize(int batchmatsize) {
        this.batchmatsize = batchmatsize;
    }

    public Set<Long> getCostAccColl() {
        return costAccColl;
    }

    public void setCostAccColl(Set<Long> costAccColl) {
        this.costAccColl = costAccColl;
    }

    public Set<Long> getOwner() {
        return owner;
    }

    public void setOwner(Set<Long> owner) {
        this.owner = owner;
    }

    public Set<Long> getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(Set<Long> storageOrg) {
        this.storageOrg = storageOrg;
    }

    public Set<Long> getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Set<Long> warehouse) {
        this.warehouse = warehouse;
    }

    public Set<Long> getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(Set<Long> materialFrom) {
        this.materialFrom = materialFrom;
    }

    public Long getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(Long materialTo) {
        this.materialTo = materialTo;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public int getAccountnum() {
        return accountnum;
    }

    public void setAccountnum(int accountnum) {
        this.accountnum = accountnum;
    }

    public String getStartMatNum() {
        return startMatNum;
    }

    public void setStartMatNum(String startMatNum) {
        this.startMatNum = startMatNum;
    }

    public String getEndMatNum() {
        return endMatNum;
    }

    public void setEndMatNum(String endMatNum) {
        this.endMatNum = endMatNum;
    }

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }
}
