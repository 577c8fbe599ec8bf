/*
 * Plain data holder for one membership quest; MembershipQuestAdapter reads its names, values,
 * reward fields and the claimable and completed flags.
 */
package com.dorvizo.employee;

public class MembershipQuest {

    public int questId;
    public int customerQuestId;
    public String questName;
    public String questDescription;

    public int progress;
    public int requiredValue;
    public int currentValue;

    public String rewardType;
    public double rewardValue;

    public boolean completed;

    public boolean claimable;
}
