package kd.fi.cal.common.constant;

/**
 * Keys of the module's database parameters (rows of t_im_invdbparam, read through
 * CalDbParamServiceHelper).
 */
public class CalDbParamConstant {

    /** Seconds the material info of a stock-type re-fetch stays cached. */
    public static final String STOCKTYPE_CACHE_TIMEOUT = "cal_stocktype_cache_timeout";

    /** Seconds the business group records stay cached for the regeneration-rule replacement. */
    public static final String BIZGROUP_CACHE_TIMEOUT = "cal_bizgroup_cache_timeout";

    /** Balance data is compressed (zero-cost detail rows may be cleaned up). */
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    /** New model of the cost-account group records. */
    public static final String ACCOUNTGROUP_NEWMODEL = "cal_accountgroup_newmodel";

    /** Business group records (业务成组关系); takes precedence over ACCOUNTGROUP_NEWMODEL. */
    public static final String BIZGROUP_MODEL = "cal_bizgroup_model";

    /** The new balance model (cal_bal) is active instead of the old one (cal_balance). */
    public static final String NEW_BALANCE = "cal_newbalance";

    /** The home-page cards of the module are active. */
    public static final String ENABLE_HOME_PAGE = "cal_enable_home_page";
}
