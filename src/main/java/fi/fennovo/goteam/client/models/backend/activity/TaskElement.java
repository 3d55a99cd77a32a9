/*
 * Holds one task element as a type string plus raw data and correct-answer chunks, and turns those
 * chunks into typed objects. dataObject and correctAnswerObject look the type string up in
 * TaskElementType, which pairs each type with a data class and an answer class. They then create
 * that class by reflection and initialise it from the matching chunk. afterParse parses both
 * chunks into JSON trees for checkbox, radio group and number answers. The parsed getters return
 * null until afterParse has run on such an element.
 */
package fi.fennovo.goteam.client.models.backend.activity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementAnswerData;
import fi.fennovo.goteam.client.models.backend.task_element_data.CheckboxTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.NumberRangeTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TextTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.WeblinkTaskElementData;

public class TaskElement {
  private DataChunk correctAnswer;
  private DataChunk data;
  private long id;
  private String name;
  private String type;

  /**
   * Excluded from JSON mapping and filled only by afterParse, so both stay null for every other
   * element type.
   */
  @JsonIgnore private JsonNode parsedData;
  @JsonIgnore private JsonNode parsedCorrectAnswer;

  public TaskElement() {
    super();
    parsedData = null;
    parsedCorrectAnswer = null;
  }

  public DataChunk getCorrectAnswer() {
    return correctAnswer;
  }

  public void setCorrectAnswer(DataChunk correctAnswer) {
    this.correctAnswer = correctAnswer;
  }

  public DataChunk getData() {
    return data;
  }

  public void setData(DataChunk data) {
    this.data = data;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Returns null in four cases: no data, an unknown type (logged as a warning), a type whose data
   * class is null (such as TEXT_ANSWER), or a failed reflective creation. For type "PICTURE" it
   * builds a MultimediaTaskElementData from data.
   */
  public TaskElementData dataObject() {
    if (data == null) {
      return null;
    }

    final TaskElementType elementType = TaskElementType.find(type);

    if (elementType == null) {
      Log.w("GoTeam", "Element type not understood: " + type);
      return null;
    }

    final Class<? extends TaskElementData> clazz = elementType.dataType();

    if (clazz == null) {
      return null;
    }

    try {
      // newInstance needs an accessible no-argument constructor on the data class; otherwise the
      // exceptions below are logged and null is returned.
      return clazz.newInstance().initWithRawData(data);
    } catch (InstantiationException e) {
      Log.e("GoTeam", "Instantiation failed", e);
    } catch (IllegalAccessException e) {
      Log.e("GoTeam", "Instantiation failed", e);
    }

    return null;
  }

  /**
   * Works like dataObject but uses the answer class and the correctAnswer chunk. "TEXT" has no
   * answer class and gives null; "NUMBER_ANSWER" gives a NumberRangeTaskElementData.
   */
  public TaskElementData correctAnswerObject() {
    if (correctAnswer == null) {
      return null;
    }

    final TaskElementType elementType = TaskElementType.find(type);

    if (elementType == null) {
      Log.w("GoTeam", "Element type not understood: " + type);
      return null;
    }

    final Class<? extends TaskElementData> clazz = elementType.answerType();

    if (clazz == null) {
      return null;
    }

    try {
      return clazz.newInstance().initWithRawData(correctAnswer);
    } catch (InstantiationException e) {
      Log.e("GoTeam", "Instantiation failed", e);
    } catch (IllegalAccessException e) {
      Log.e("GoTeam", "Instantiation failed", e);
    }

    return null;
  }

  @JsonIgnore
  public JsonNode getParsedData() {
    return parsedData;
  }

  @JsonIgnore
  public JsonNode getParsedCorrectAnswer() {
    return parsedCorrectAnswer;
  }

  /**
   * Only these three types read both chunks, so for them data and correctAnswer must be non-null
   * here; getRawData is called on each.
   */
  public void afterParse() {
    if (TaskElementType.CheckBoxAnswer.eq(type)
        || TaskElementType.RadioGroupAnswer.eq(type)
        || TaskElementType.NumberAnswer.eq(type)) {
      parsedData = Helpers.toObject(data.getRawData());
      parsedCorrectAnswer = Helpers.toObject(correctAnswer.getRawData());
    }
  }

  @JsonIgnore
  public boolean isAnswerElement() {
    // Substring test, case-sensitive: "PHOTO_ANSWER" and "TEXT_ANSWER" match, and so does any
    // other type string containing ANSWER, even one not in TaskElementType.
    return type.contains("ANSWER") || type.contains("VIDEO_RECORDING");
  }

  /**
   * Each constant maps the backend type string to the class built from its data chunk and the
   * class built from its correct-answer chunk; null means the element has no such part.
   */
  public enum TaskElementType {
    Text("TEXT", TextTaskElementData.class, null),
    Picture("PICTURE", MultimediaTaskElementData.class, null),
    Audio("AUDIO", MultimediaTaskElementData.class, null),
    Finish("FINISH", TextTaskElementData.class, null),
    YoutubeVideo("YOUTUBE_VIDEO", TextTaskElementData.class, null),
    RadioGroupAnswer(
        "RADIO_GROUP_ANSWER", CheckboxTaskElementData.class, CheckboxTaskElementAnswerData.class),
    CheckBoxAnswer(
        "CHECK_BOX_ANSWER", CheckboxTaskElementData.class, CheckboxTaskElementAnswerData.class),
    TextAnswer("TEXT_ANSWER", null, TextTaskElementData.class),
    NumberAnswer("NUMBER_ANSWER", null, NumberRangeTaskElementData.class),
    PhotoAnswer("PHOTO_ANSWER", null, MultimediaTaskElementData.class),
    Webpage("WEBPAGE", TextTaskElementData.class, null),
    Weblink("WEBLINK", WeblinkTaskElementData.class, null),
    VideoRecording(
        "VIDEO_RECORDING", TextTaskElementData.class, TextTaskElementData.class),
    ActivityLink("ACTIVITY_LINK", WeblinkTaskElementData.class, null);

    private final String mValue;
    private final Class<? extends TaskElementData> mDataType;
    private final Class<? extends TaskElementData> mAnswerType;

    TaskElementType(
        String value,
        Class<? extends TaskElementData> dataObjectType,
        Class<? extends TaskElementData> answerObjectType) {
      this.mValue = value;
      this.mDataType = dataObjectType;
      this.mAnswerType = answerObjectType;
    }

    /**
     * Linear scan with an exact, case-sensitive match; a null or unknown string gives null.
     */
    public static TaskElementType find(String value) {
      for (TaskElementType x : TaskElementType.values()) {
        if (x.eq(value)) {
          return x;
        }
      }
      return null;
    }

    public String getValue() {
      return mValue;
    }

    /**
     * Never throws on a null argument, because the receiver is the constant's own non-null string.
     */
    public boolean eq(String t) {
      return mValue.equals(t);
    }

    public Class<? extends TaskElementData> dataType() {
      return mDataType;
    }

    public Class<? extends TaskElementData> answerType() {
      return mAnswerType;
    }
  }
}
