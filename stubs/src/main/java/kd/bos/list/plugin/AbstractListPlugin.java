// Stand-in of the platform type kd.bos.list.plugin.AbstractListPlugin, written from this module's calls.
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ControlFilters getControlFilters() {
        return ((ListView) getView()).getControlFilters();
    }

    public List<Long> getSelectedMainOrgIds() {
        return ((ListView) getView()).getSelectedMainOrgIds();
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
