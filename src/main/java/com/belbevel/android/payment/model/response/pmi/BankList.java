/*
 * Keeps two lists that start empty. The count methods and getAllBanks treat a null list as empty,
 * while the plain getters return each field exactly as stored.
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The banks of one kind of payment, the merchant's top banks first and then the others.
 */
public class BankList implements Serializable {

    private List<Bank> topBanks = new ArrayList<>();
    private List<Bank> otherBanks = new ArrayList<>();

    public List<Bank> getTopBanks() { return topBanks; }

    public List<Bank> getOtherBanks() { return otherBanks; }

    public int getTopBanksCount() { return topBanks == null ? 0 : topBanks.size(); }

    public int getOtherBanksCount() { return otherBanks == null ? 0 : otherBanks.size(); }

    /** Top banks, then the others. */
    public List<Bank> getAllBanks() {
        List<Bank> all = new ArrayList<>();
        if (topBanks != null) all.addAll(topBanks);
        if (otherBanks != null) all.addAll(otherBanks);
        return all;
    }

    @Override
    public String toString() {
        return "{topBanks=" + topBanks + ", otherBanks=" + otherBanks + "}";
    }
}
