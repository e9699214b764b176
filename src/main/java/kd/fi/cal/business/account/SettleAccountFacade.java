package kd.fi.cal.business.account;

/**
 * Period closing of the cost accounts (结账). The module's collect task uses its name as the algo
 * key of the write-off plan query and the closing action ("SettleAccountFacade_doSettleAccount")
 * as the key of the usage record; the closing itself is not part of this slice.
 */
public class SettleAccountFacade {
}
