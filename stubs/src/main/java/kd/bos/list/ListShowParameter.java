// Stand-in of the platform type kd.bos.list.ListShowParameter, written from this module's calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean showApproved = true;
    private boolean showUsed = true;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection pkIds) {
        this.linkQueryPkIds = pkIds;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIds.addLinkQueryPkId(pk);
    }
}
