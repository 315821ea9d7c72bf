/*
 * Builds fixed, in-memory contest result breakdowns by age, gender and location. Each is a
 * ContestResultGroup with a localized title, a voter count and colored sub-groups that repeat the
 * parent's group_id. The counts are hard-coded: every sub-group has 1000 unique voters, and each
 * parent's total equals the sum of its sub-groups. Nothing is read from or written to a Realm
 * here; whether the objects are persisted is up to the caller.
 */
package app.results;

import com.belsatro.sdk.R;
import app.core.BelsatroSettings;
import app.resources2.StringRes;

import com.belsatro.sdk.db.realm.model.contest.ContestResultGroup;
import com.belsatro.sdk.db.realm.model.contest.SubResultGroup;

import io.realm.RealmList;

public abstract class ContestResultGroupFactory {
    /**
     * Five sub-groups at 1000 voters each give the parent total of 5000. They are added youngest
     * first, so list order follows age.
     */
    public static ContestResultGroup ageGroups() {
        ContestResultGroup resultGroup = new ContestResultGroup();
        resultGroup.setGroup_id("age_group");
        resultGroup.setTitle(BelsatroSettings.getResourceString(R.string.age_group));
        resultGroup.setUnique_voters(5000);

        // The list is created unmanaged and filled in display order before being set on the group.
        RealmList<SubResultGroup> subResultGroups = new RealmList<SubResultGroup>();

        // The under-18 label comes from resources and serves as both title and sub_group_id. Its
        // id therefore differs with the device language, unlike the literal ids of the other
        // bands.
        String under18 = BelsatroSettings.getResourceString(R.string.age_group_under_18);
        SubResultGroup sr18below = new SubResultGroup();
        sr18below.setTitle(under18);
        sr18below.setSub_group_id(under18);
        sr18below.setGroup_id("age_group");
        sr18below.setColor("#A2EAF2");
        sr18below.setUnique_voters(1000);

        subResultGroups.add(sr18below);

        SubResultGroup sr18to24 = new SubResultGroup();
        sr18to24.setTitle("18-24");
        sr18to24.setSub_group_id("18-24");
        sr18to24.setGroup_id("age_group");
        sr18to24.setColor("#7Ad9F4");
        sr18to24.setUnique_voters(1000);
        subResultGroups.add(sr18to24);

        SubResultGroup sr23to34 = new SubResultGroup();
        sr23to34.setTitle("25-34");
        sr23to34.setSub_group_id("23-34");
        sr23to34.setGroup_id("age_group");
        sr23to34.setColor("#07C7D1");
        sr23to34.setUnique_voters(1000);
        subResultGroups.add(sr23to34);

        SubResultGroup sr35to44 = new SubResultGroup();
        sr35to44.setTitle("35-44");
        sr35to44.setSub_group_id("35-44");
        sr35to44.setGroup_id("age_group");
        sr35to44.setColor("#00A9BB");
        sr35to44.setUnique_voters(1000);
        subResultGroups.add(sr35to44);

        SubResultGroup sr45plus = new SubResultGroup();
        sr45plus.setTitle("45+");
        sr45plus.setSub_group_id("45+");
        sr45plus.setGroup_id("age_group");
        sr45plus.setColor("#009299");
        sr45plus.setUnique_voters(1000);
        subResultGroups.add(sr45plus);

        resultGroup.setSub_groups(subResultGroups);

        return resultGroup;
    }

    /**
     * Three sub-groups at 1000 voters each match the parent total of 3000. Each sub_group_id is
     * the localized label, so the ids change with the device language.
     */
    public static ContestResultGroup genderGroups() {
        ContestResultGroup resultGroup = new ContestResultGroup();
        resultGroup.setGroup_id("gender");
        resultGroup.setTitle(BelsatroSettings.getResourceString(R.string.gender));
        resultGroup.setUnique_voters(3000);

        RealmList<SubResultGroup> subResultGroups = new RealmList<>();
        SubResultGroup sg0 = new SubResultGroup();
        sg0.setTitle(BelsatroSettings.getResourceString(R.string.gender_male));
        sg0.setSub_group_id(BelsatroSettings.getResourceString(R.string.gender_male));
        sg0.setGroup_id("gender");
        sg0.setColor("#F4624E");
        sg0.setUnique_voters(1000);
        subResultGroups.add(sg0);

        SubResultGroup sg1 = new SubResultGroup();
        sg1.setTitle(BelsatroSettings.getResourceString(R.string.gender_female));
        sg1.setSub_group_id(BelsatroSettings.getResourceString(R.string.gender_female));
        sg1.setGroup_id("gender");
        sg1.setColor("#F9BFEE");
        sg1.setUnique_voters(1000);
        subResultGroups.add(sg1);

        SubResultGroup sg2 = new SubResultGroup();
        sg2.setTitle(BelsatroSettings.getResourceString(R.string.gender_other));
        sg2.setSub_group_id(BelsatroSettings.getResourceString(R.string.gender_other));
        sg2.setGroup_id("gender");
        sg2.setColor("#82788C");
        sg2.setUnique_voters(1000);
        subResultGroups.add(sg2);

        resultGroup.setSub_groups(subResultGroups);
        return resultGroup;
    }

    /**
     * A single sub-group reuses the localized location label as its title and id, and its 1000
     * voters equal the parent total.
     */
    public static ContestResultGroup locationGroups() {
        ContestResultGroup resultGroup = new ContestResultGroup();
        resultGroup.setGroup_id("location_group");
        resultGroup.setTitle(BelsatroSettings.getResourceString(R.string.location));
        resultGroup.setUnique_voters(1000);

        RealmList<SubResultGroup> subResultGroups = new RealmList<>();
        SubResultGroup sub1 = new SubResultGroup();
        sub1.setTitle(BelsatroSettings.getResourceString(R.string.location));
        sub1.setSub_group_id(BelsatroSettings.getResourceString(R.string.location));
        sub1.setGroup_id("location_group");
        sub1.setColor("#5357B2");
        sub1.setUnique_voters(1000);
        subResultGroups.add(sub1);

        resultGroup.setSub_groups(subResultGroups);
        return resultGroup;
    }
}
