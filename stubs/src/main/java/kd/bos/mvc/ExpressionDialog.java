// Stand-in: the platform's formula dialog cal_expression, part of the platform stand-in.
package kd.bos.mvc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Edits the "formula" param (CRFormula JSON) over the fields of "treenodes". OK returns the
 * CRFormula with the typed expression and its description (field keys shown by their captions).
 */
public class ExpressionDialog extends AbstractFormPlugin {
    private static final Pattern OPERAND = Pattern.compile("\\w+");

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        CRFormula formula = SerializationUtils.fromJsonString(param("formula"), CRFormula.class);
        getModel().setValue("expression", formula.getExpression());
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, String> captions = new HashMap<>();
            captions(SerializationUtils.fromJsonString(param("treenodes"), TreeNode.class), captions);
            String expression = (String) getModel().getValue("expression");
            CRFormula formula = new CRFormula();
            formula.setExpression(expression);
            formula.setExprDesc(expression == null ? null : OPERAND.matcher(expression)
                .replaceAll(m -> Matcher.quoteReplacement(captions.getOrDefault(m.group(), m.group()))));
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        }
    }

    private String param(String key) {
        return (String) getView().getFormShowParameter().getCustomParams().get(key);
    }

    private static void captions(TreeNode node, Map<String, String> captions) {
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            captions.put(node.getId(), node.getText());
        } else {
            node.getChildren().forEach(c -> captions(c, captions));
        }
    }
}
