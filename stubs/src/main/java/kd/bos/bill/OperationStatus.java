// Stand-in of the platform type kd.bos.bill.OperationStatus, written from this module's calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
