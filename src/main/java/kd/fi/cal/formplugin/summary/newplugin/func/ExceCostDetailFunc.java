package kd.fi.cal.formplugin.summary.newplugin.func;

/**
 * ExceCostEntryFunc creates this when getCostElementByCostAccount returns true.
 */
public class ExceCostDetailFunc {

    public void createDetail() {

    }

}
