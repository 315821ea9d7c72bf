/*
 * Maps the survey layouts to their binding classes for Android data binding. getLayoutId turns a
 * root view tag into a layout resource id through LayoutIdHolder. getDataBinder turns that layout
 * id into a local constant through bindingIdToLayoutId, checks the view's tag against the tag it
 * expects and builds the matching binding. Layouts not in these tables give null or 0, and
 * collectDependencies hands such layouts to the base adapters mapper.
 */
package com.belsatro.sdk;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.resources2.ResourceIds;

import app.survey.binding.SurveyCheckboxFieldBindingImpl;
import app.survey.binding.SurveyEditTextFieldBindingImpl;
import app.survey.binding.SurveyFieldValueImageBinding;
import app.survey.binding.SurveyItemBindingImpl;
import app.survey.binding.SurveyListFieldBindingImpl;
import app.survey.binding.SurveyRecyclerFieldBindingImpl;
import app.survey.binding.SurveySeekBarFieldBinding;
import app.survey.binding.SurveySpinnerFieldBindingImpl;
import app.survey.binding.SurveySwitchFieldBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * The local ids start at 1 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder reads 0 as "not a survey layout".
   */
  private static final int LAYOUT_SURVEYVIEW = 1;
  private static final int LAYOUT_SURVEYFIELDCHECKBOX = 2;
  private static final int LAYOUT_SURVEYFIELDEDITTEXT = 3;
  private static final int LAYOUT_SURVEYFIELDIMAGES = 4;
  private static final int LAYOUT_SURVEYFIELDMULTISELECT = 5;
  private static final int LAYOUT_SURVEYFIELDSELECTMULTIPLE = 6;
  private static final int LAYOUT_SURVEYFIELDSLIDER = 7;
  private static final int LAYOUT_SURVEYFIELDTOGGLE = 8;
  private static final int LAYOUT_SURVEYFIELDVALUEROW = 9;

  private static final SparseIntArray bindingIdToLayoutId;

  static {
    // Its capacity of 9 is one slot for each survey layout.
    bindingIdToLayoutId = new SparseIntArray(9);
    bindingIdToLayoutId.put(R.layout.layoutSurveyView, LAYOUT_SURVEYVIEW);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldCheckbox, LAYOUT_SURVEYFIELDCHECKBOX);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldEditText, LAYOUT_SURVEYFIELDEDITTEXT);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldImages, LAYOUT_SURVEYFIELDIMAGES);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldMultiSelect, LAYOUT_SURVEYFIELDMULTISELECT);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldSelectMultiple, LAYOUT_SURVEYFIELDSELECTMULTIPLE);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldSlider, LAYOUT_SURVEYFIELDSLIDER);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldToggle, LAYOUT_SURVEYFIELDTOGGLE);
    bindingIdToLayoutId.put(R.layout.layoutSurveyFieldValueRow, LAYOUT_SURVEYFIELDVALUEROW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent c, View v, int layoutId) {
    // For a layout id that is not in the table, get returns 0, the check fails and the method
    // falls through to return null.
    int localizedLayoutId = bindingIdToLayoutId.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = v.getTag();
      // A tagged root view is required: a null tag throws, while a wrong tag throws
      // IllegalArgumentException in its case below.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_SURVEYVIEW: {
          // The tag must be the exact "layout/<name>_0" string. The tag name
          // (belsatro_survey_view) differs from the R field name (layoutSurveyView), so both names
          // must be kept as they are.
          if ("layout/belsatro_survey_view_0".equals(tag)) {
            return new SurveyItemBindingImpl(c, v);
          }
          throw new IllegalArgumentException("The tag for belsatro_survey_view is invalid. Received: " + tag);
        }
        case  LAYOUT_SURVEYFIELDCHECKBOX: {
          if ("layout/survey_field_checkbox_0".equals(tag)) {
            return new SurveyCheckboxFieldBindingImpl(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_checkbox is invalid. Received: " + tag);
        }
        case  LAYOUT_SURVEYFIELDEDITTEXT: {
          if ("layout/survey_field_edit_text_0".equals(tag)) {
            return new SurveyEditTextFieldBindingImpl(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_edit_text is invalid. Received: " + tag);
        }
        // The binding class name does not follow the layout name: survey_field_images builds
        // SurveyListFieldBindingImpl.
        case  LAYOUT_SURVEYFIELDIMAGES: {
          if ("layout/survey_field_images_0".equals(tag)) {
            return new SurveyListFieldBindingImpl(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_images is invalid. Received: " + tag);
        }
        // survey_field_multi_select builds SurveySpinnerFieldBindingImpl.
        case  LAYOUT_SURVEYFIELDMULTISELECT: {
          if ("layout/survey_field_multi_select_0".equals(tag)) {
            return new SurveySpinnerFieldBindingImpl(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_multi_select is invalid. Received: " + tag);
        }
        // survey_field_select_multiple builds SurveyRecyclerFieldBindingImpl.
        case  LAYOUT_SURVEYFIELDSELECTMULTIPLE: {
          if ("layout/survey_field_select_multiple_0".equals(tag)) {
            return new SurveyRecyclerFieldBindingImpl(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_select_multiple is invalid. Received: " + tag);
        }
        case  LAYOUT_SURVEYFIELDSLIDER: {
          if ("layout/survey_field_slider_0".equals(tag)) {
            return new SurveySeekBarFieldBinding(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_slider is invalid. Received: " + tag);
        }
        case  LAYOUT_SURVEYFIELDTOGGLE: {
          if ("layout/survey_field_toggle_0".equals(tag)) {
            return new SurveySwitchFieldBinding(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_toggle is invalid. Received: " + tag);
        }
        case  LAYOUT_SURVEYFIELDVALUEROW: {
          if ("layout/survey_field_value_row_0".equals(tag)) {
            return new SurveyFieldValueImageBinding(c, v);
          }
          throw new IllegalArgumentException("The tag for survey_field_value_row is invalid. Received: " + tag);
        }
      }
    }
    // Also reached when a known layout id maps to a constant that no case handles. That cannot
    // happen while the cases and the table list the same nine constants.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent c, View[] views, int layoutId) {
    // None of the survey layouts has a merge root, so there is no multi-view binding to create.
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // This mapper defines no variable names of its own; the dependencies resolve them.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The map is a raw HashMap, so its value is cast to Integer. A null tag gives 0 without a
    // lookup. For example, "layout/survey_field_toggle_0" gives R.layout.layoutSurveyFieldToggle,
    // and "layout/other_0" finds null and so returns 0.
    Integer tmpVal = tag == null ? Integer.valueOf(0) : (Integer) LayoutIdHolder.layoutTagToId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public List collectDependencies() {
    // There is a single dependency, the base adapters mapper, so the list is sized for one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Being a nested class, its static block runs only when layoutTagToId is first read, which is
   * the first getLayoutId call, and not when the outer mapper is loaded.
   */
  private abstract static class LayoutIdHolder {
    static final HashMap layoutTagToId;

    static {
      // The keys are the same strings that getDataBinder compares. A new layout needs an entry
      // here, an entry in bindingIdToLayoutId and a case in the switch.
      layoutTagToId = new HashMap<String, Integer>(9);
      layoutTagToId.put("layout/belsatro_survey_view_0", R.layout.layoutSurveyView);
      layoutTagToId.put("layout/survey_field_checkbox_0", R.layout.layoutSurveyFieldCheckbox);
      layoutTagToId.put("layout/survey_field_edit_text_0", R.layout.layoutSurveyFieldEditText);
      layoutTagToId.put("layout/survey_field_images_0", R.layout.layoutSurveyFieldImages);
      layoutTagToId.put("layout/survey_field_multi_select_0", R.layout.layoutSurveyFieldMultiSelect);
      layoutTagToId.put("layout/survey_field_select_multiple_0", R.layout.layoutSurveyFieldSelectMultiple);
      layoutTagToId.put("layout/survey_field_slider_0", R.layout.layoutSurveyFieldSlider);
      layoutTagToId.put("layout/survey_field_toggle_0", R.layout.layoutSurveyFieldToggle);
      layoutTagToId.put("layout/survey_field_value_row_0", R.layout.layoutSurveyFieldValueRow);
    }
  }
}
