/*
 * Contract for an activity that records feedback events and gives out a DbAdapter.
 */
package com.synotro.android.controller;

public interface MActivityInterface {
  void trackFeedback(String category, String action, String subject, String payload);
  DbAdapter getDbAdapter();
}
