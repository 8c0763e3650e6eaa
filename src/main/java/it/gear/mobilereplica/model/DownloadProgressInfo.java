/*
 * Holds the state of one download: an identifying code and hash, a position, the last progress
 * value, an on-hold flag, and references to view holders from three fragment classes. It is a
 * plain bean of getter and setter pairs with no logic, so nothing keeps the fields consistent with
 * each other.
 */
package it.gear.mobilereplica.model;

import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.EdicolaMasterGridFragment;
import it.gear.mobilereplica.mobile.fragments.HeaderGridFragment;

public class DownloadProgressInfo {

    private String code;
    private String hash;
    private int position;
    /**
     * Starts at 0 until set; nothing here limits its range.
     */
    private int lastProgress;
    /**
     * Each of the three holder fields is independent and stays null until its own setter runs, so
     * a reader must check the one it uses.
     */
    private EdicolaMasterGridFragment.Level2ViewHolder viewHolder;
    private EdicolaFragment.EdicolaViewHolder edicolaViewHolder;
    private boolean onHold;

    private HeaderGridFragment.ViewHolder libraryViewHolder;

    public EdicolaFragment.EdicolaViewHolder getEdicolaViewHolder() {
        return edicolaViewHolder;
    }

    public void setEdicolaViewHolder(EdicolaFragment.EdicolaViewHolder edicolaViewHolder) {
        this.edicolaViewHolder = edicolaViewHolder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public void setLastProgress(int lastProgress) {
        this.lastProgress = lastProgress;
    }

    public EdicolaMasterGridFragment.Level2ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(EdicolaMasterGridFragment.Level2ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public HeaderGridFragment.ViewHolder getLibraryViewHolder() {
        return libraryViewHolder;
    }

    public void setLibraryViewHolder(HeaderGridFragment.ViewHolder libraryViewHolder) {
        this.libraryViewHolder = libraryViewHolder;
    }
}
