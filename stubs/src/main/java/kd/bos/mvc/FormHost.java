// Stand-in: the host that opens forms and lists and acts as the user, part of the platform stand-in.
package kd.bos.mvc;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The host's part: opens forms and lists as the platform does, so that tests and the example can
 * act as a user on the returned views. Each user action below is one request: the view's plug-ins
 * are created anew for it (page cache, model and control states stay).
 * <ul>
 * <li>FormHost.open(formId) / open(FormShowParameter) (status, pkId, custom params honoured);
 * openList(entity[, filterColumns...]) / openList(ListShowParameter[, filterColumns...]);
 * listIds(ListShowParameter) = ids an F7 or list with that parameter shows.</li>
 * <li>FormView: setValue(key, value[, row]) (beforeFieldPostBack, then model.setValue), click(key),
 * itemClick(toolbar, item), invokeOperation(opKey), f7(field[, row]), quickAddNew(field),
 * selectRows(entry, rows...), rowClick(entry, row), hyperlink(entry, field, row),
 * answerConfirm(MessageBoxResult), importData(rows), progress(key); a child form answers with
 * returnDataToParent(data) + close(). Reading: getModel(), getControl(key), getPageCache(),
 * getMessages(), getNotifications(), getConfirmMessage(), isVisible(key),
 * isEnabled(key[, row]), getUpdatedKeys(), getOpenedUrls(), getShownForms(), getChild(),
 * getReturnData(), isClosed(), getPlugins().</li>
 * <li>ListView: setFilterValue(field, values...) (in a filter column it also searches), search(), getRowIds(), selectRows(pks...),
 * hyperlink(field, pk), filterF7(field), compareTypes(listField, ids...), invokeOperation(opKey)
 * on the selected rows; getFilterColumns(), getFilterValues(), getSearchValues(), isNewFilter().</li>
 * </ul>
 */
public final class FormHost {
    private FormHost() {
    }

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    static FormView open(FormShowParameter p, FormView parent) {
        if (p instanceof ListShowParameter) {
            return openList((ListShowParameter) p, parent, List.of());
        }
        FormView view = new FormView(p, FormMeta.load(p.getFormId()), parent, true);
        view.open();
        return view;
    }

    public static ListView openList(String entityNumber, String... filterColumns) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        return openList(p, filterColumns);
    }

    public static ListView openList(ListShowParameter p, String... filterColumns) {
        return openList(p, null, Arrays.asList(filterColumns));
    }

    private static ListView openList(ListShowParameter p, FormView parent, List<String> filterColumns) {
        ListView view = new ListView(p, FormMeta.load(p.getBillFormId()), parent, filterColumns);
        view.open();
        return view;
    }

    public static List<Object> listIds(ListShowParameter p) {
        return ListView.queryIds(p, List.<QFilter>of());
    }
}
