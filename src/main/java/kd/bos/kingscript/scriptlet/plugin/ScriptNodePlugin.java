/*
 * Embeds a script editor form in this view's "kingscriptframe" container and keeps the model's
 * "script_context_tag" field in step with it. On new data the editor opens empty, on load it opens
 * with the stored text, and before any operation the editor's current text is written back into
 * the model. The child page id is created once and kept in the page cache, so every render and
 * every later lookup of the editor view use the same embedded page.
 */
package kd.bos.kingscript.scriptlet.plugin;

import dm.jdbc.util.IDGenerator;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;

import org.apache.commons.lang3.StringUtils;

/**
 * CodeEditor View Plugin
 */
public class ScriptNodePlugin extends AbstractBasePlugIn {
  private static final String CHILD_PAGEID = "child_pageid";

  /**
   * 新增时进行编辑器渲染
   */
  public void afterCreateNewData(EventObject e) {
    // A new record has no stored script, so the editor starts with empty text.
    showCodeEditor("");
  }

  /**
   * 加载脚本内容并进行编辑器渲染
   */
  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);
    // Reads the saved script text from the model and hands it to the editor.
    String context = loadContextToCodeEditor();
    showCodeEditor(context);
  }

  private String loadContextToCodeEditor() {
    // The editor's initial text comes from this field, and getCodeNow falls back to it when the
    // editor returns no text.
    return getModel().getValue("script_context_tag").toString();
  }

  /**
   * 进行编辑器渲染
   */
  private void showCodeEditor(String scriptContext) {
    FormShowParameter flexFormParameter = new FormShowParameter();
    flexFormParameter.setFormId("bos_script_editor");
    // The cached page id is reused here so that beforeDoOperation can find this same embedded
    // editor through getChildFormView.
    flexFormParameter.setPageId(getChildPageId());
    flexFormParameter.getOpenStyle().setTargetKey("kingscriptframe");
    flexFormParameter.getOpenStyle().setShowType(ShowType.InContainer);

    // Code Editor Height Auto Adjust
    flexFormParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
    // Height 100% lets the editor fill its container.
    flexFormParameter.getOpenStyle().getInlineStyleCss().setHeight("100%");
    flexFormParameter.setCustomParam("editTitle", String.valueOf(Boolean.FALSE));
    flexFormParameter.setCustomParam("isOnlyCodeEditor", String.valueOf(Boolean.TRUE));
    // The script text reaches the editor form only through this custom parameter.
    flexFormParameter.setCustomParam("scriptContext", scriptContext);
    getView().showForm(flexFormParameter);
  }

  /**
   * 执行操作前，保存编辑器脚本内容
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    IFormView childFormView = getChildFormView();
    // If no view is registered under the child page id yet, the model is left unchanged.
    if (childFormView != null) {
      String codeNow = getCodeNow(childFormView);
      getModel().setValue("script_context_tag", codeNow);
    }
  }

  private String getChildPageId() {
    String childPageId = getPageCache().get(CHILD_PAGEID);
    if (StringUtils.isNotBlank(childPageId)) {
      return childPageId;
    }
    // The first call generates the id and stores it; every later call returns the cached value.
    childPageId = IDGenerator.generateStrId();
    getPageCache().put(CHILD_PAGEID, childPageId);
    return childPageId;
  }

  private IFormView getChildFormView() {
    return getView().getView(getChildPageId());
  }

  private String getCodeNow(IFormView formView) {
    KingScriptEdit codeEdit = formView.getControl("kingscripteditap");
    String content = codeEdit.getText();
    // A null editor text keeps the stored script instead of clearing the field.
    if (content==null){
      content=loadContextToCodeEditor();
    }
    return content;
  }

}
