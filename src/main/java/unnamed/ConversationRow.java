/*
 * Draws one screen-wide row showing a title with an optional grey subtitle, a status badge left of
 * the text, a traffic icon whose incoming and outgoing arrows light for a second, and an "H" when
 * the server connection's transport mode is 1. setSource fills it from plain text, and setModel
 * fills it from a user profile it subscribes to. Both parse and measure the text against the width
 * left of the icons, then either place it or start a scroll that paint advances from elapsed time.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConversationRow {
  /**
   * textCenterY, half the row height, is the vertical anchor for both text lines.
   */
  private int rowHeight, textX, textCenterY;
  private Object[] titleText, subtitleText;
  private AnimatedImage badge;
  private String titleSource, statusIcon, subtitleSource;
  private int titleWidth, subtitleWidth, badgeWidth, leftMargin, contentWidth;
  /**
   * Elapsed time when scrolling began; -1 once the text has come to rest.
   */
  private int scrollStart;
  private final com.ralnerex.messenger.UiLayoutManager layout;
  private final MessengerMainScreen navigator;
  /**
   * Elapsed times until which the incoming and outgoing arrows are drawn.
   */
  private int incomingUntil, outgoingUntil;
  private final Image incomingIcon, outgoingIcon, trafficIcon;
  private final int trafficIconHeight;
  private com.ralnerex.messenger.UserProfile model = null;
  private boolean selected = false, enabled = true;


    public ConversationRow(MessengerMainScreen owner) {
        this.navigator = owner;
        this.layout = com.ralnerex.messenger.UiLayoutManager.getInstance();
        this.incomingIcon = layout.getImage("incoming");
        this.outgoingIcon = layout.getImage("outgoing");
        this.trafficIcon = layout.getImage("traffic");
        this.trafficIconHeight = this.trafficIcon.getHeight();
        updateRowHeight();
    }
  
  public final void updateRowHeight() {
    int lineHeight = com.ralnerex.messenger.UiLayoutManager.getInstance().getLineHeight(0);
    // A large font gives 1.4 line heights, so 20 px lines give 28. Otherwise the row is the taller
    // of 14 px and the line height, plus 4, so 12 px lines give 18.
    if (layout.hasLargeFont())
      rowHeight = 2 * lineHeight * 7 / 10;
    else
      rowHeight = Math.max(14, layout.getLineHeight(1)) + 4;
    textCenterY = rowHeight / 2;
  }

  public final void setSource(String source) {
    // A bound profile is released and its subtitle, badge and status are cleared first, so plain
    // text never shows stale status.
    if (model != null) {
      model.removeListener(this);
      model = null;
      subtitleText = null;
      subtitleWidth = 0; badgeWidth = 0; subtitleSource = ""; statusIcon = ""; badge = null;
    }
    if (source == null || source.equals(titleSource) || navigator.isOffline())
      return;
    titleSource = source;
    titleText = new com.ralnerex.messenger.StringParser(source).parseAll(false);
    // Text that fits is centred right of the 32 px margin: on a 240 px screen contentWidth is 204,
    // so a 100 px title starts at 32 + (204 - 32 - 100) / 2 = 68.
    leftMargin = 32;
    updateContentWidth();
    titleWidth = layout.measureTotalWidth(titleText, 1);
    if (titleWidth < contentWidth - leftMargin) {
      textX = leftMargin + (contentWidth - leftMargin - titleWidth >> 1);
    } else
      scrollStart = AppCanvas.getElapsed();
  }
  
  public final void setModel(com.ralnerex.messenger.UserProfile newModel) {
    // A null profile falls back to an empty plain source, which also detaches any bound profile.
    if (newModel == null) {
      setSource("");
      return;
    }
    model = newModel;
    model.setListener(this);
    if (model == null)
      return;
    String name = model.getDisplayName();
    String displayState = model.getDisplayStatus(true);
    String statusKey = model.getStatus().getIconName();
    // Nothing is redrawn when the name is null, when name, status text and icon all match what is
    // shown, or while offline.
    if (name == null || name.equals(titleSource) && displayState.equals(subtitleSource) && statusKey.equals(statusIcon) || navigator.isOffline())
      return;
    subtitleSource = displayState;
    titleSource = name;
    // The badge animation is rebuilt only when the status icon changes.
    if (!statusKey.equals(statusIcon)) {
      statusIcon = statusKey;
      badge = new AnimatedImage(statusKey, 1);
    }
    titleText = (new com.ralnerex.messenger.StringParser(titleSource)).parseAll(false);
    subtitleText = (new com.ralnerex.messenger.StringParser(subtitleSource)).parseAll(false);
    // The 42 px margin leaves room for the badge, which paint draws just left of it; the title
    // gets 3 px of gap before the subtitle.
    leftMargin = 42;
    updateContentWidth();
    if (badge != null)
      badgeWidth = badge.getFrameWidth() + 3;
    else
      badgeWidth = 0;
    titleWidth = layout.measureTotalWidth(titleText, 1) + 3;
    subtitleWidth = layout.measureTotalWidth(subtitleText, 0);
    if (titleWidth + subtitleWidth < contentWidth - leftMargin) {
      textX = leftMargin;
    } else
      scrollStart = AppCanvas.getElapsed();
  }

  /**
   * Fire with a profile attached opens settings and clears the selection. The result is always
   * true.
   */
  public final boolean handleKey(int action) {
    if (action == Canvas.FIRE && model != null) {
      navigator.loadSettings();
      navigator.showSettingsPanel("settings_ea", "settings_ea_main");

      selected = false;
      navigator.getContentPanel().relayout();
      navigator.getContentPanel().relayout();
      navigator.updateSoftKeys();
    }
    return true;
  }
  
  public final boolean paint(Graphics g) {
    if (selected) {
      com.ralnerex.messenger.UiLayoutManager.drawGradient(g, 0, 0, (AppCanvas.getScreenWidth()), rowHeight,
		      layout.selectByTheme(com.ralnerex.messenger.UiLayoutManager.paletteAlternate),
		      layout.selectByTheme(com.ralnerex.messenger.UiLayoutManager.paletteOcean));
    } else {
      // Unselected rows get a light gradient with a darker 4 px strip at the bottom.
      com.ralnerex.messenger.UiLayoutManager.drawGradient(g, 0, 0, (AppCanvas.getScreenWidth()), rowHeight - 4, 16777215, 13355466);
      com.ralnerex.messenger.UiLayoutManager.drawGradient(g, 0, rowHeight - 5, (AppCanvas.getScreenWidth()), 4, 13355466, 16250871);
    }
    int iconY = (rowHeight - trafficIconHeight) / 2;
    g.drawImage(trafficIcon, contentWidth + 2, iconY, Graphics.TOP | Graphics.LEFT);
    // Each arrow shows for 1000 ms after its flash call; the outgoing one sits one icon height
    // below the incoming one.
    if (outgoingUntil > AppCanvas.getElapsed())
      g.drawImage(outgoingIcon, contentWidth + 2 + trafficIcon.getWidth(), iconY + incomingIcon.getHeight(), Graphics.TOP | Graphics.LEFT); 
    if (incomingUntil > AppCanvas.getElapsed())
      g.drawImage(incomingIcon, contentWidth + 2 + trafficIcon.getWidth(), iconY, Graphics.TOP | Graphics.LEFT); 
    ServerConnection adapter;
    if ((adapter = com.ralnerex.messenger.AppContext.getInstance().getServerConnection()) != null && adapter.getTransportMode() == 1) {
      g.setColor(0);
      String label = "H";
      int x = contentWidth + 2 + trafficIcon.getWidth() + incomingIcon.getWidth() + 2;
      int y = (rowHeight - layout.getLineHeight(0)) / 2;
      g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    } 
    // Returns false when there is no title, true once text is drawn.
    if (titleText == null)
      return false; 
    // text wider than the row scrolls left over time until it has passed the margin
    if (titleWidth + subtitleWidth >= contentWidth - leftMargin && scrollStart != -1) {
      // offset is the negative time since scrolling began, so the text moves left 1 px per 25 ms.
      // 500 ms in on a 176 px width gives 88 - 20 = 68.
      int offset = scrollStart - AppCanvas.getElapsed();
      textX = AppCanvas.getScreenWidth() / 2 + offset / 25;
      // When the text's right end passes the margin, it is pinned at the margin and scrolling
      // stops.
      if (textX + titleWidth + subtitleWidth < leftMargin) {
        textX = leftMargin;
        scrollStart = -1;
      } 
    } 
    // Text is clipped between the margin and the icons; the badge then gets its own clip left of
    // the margin.
    g.setClip(leftMargin, 0, contentWidth - leftMargin, rowHeight);
    layout.setTextColor(0);
    layout.drawRow(g, titleText, textX, textCenterY - 1, false, true, 1);
    if (subtitleText != null) {
      layout.setTextColor((selected ? 16777215 : 6710886));
      layout.drawRow(g, subtitleText, textX + titleWidth, textCenterY - 1, false, true, 0);
    } 
    if (badge != null) {
      g.setClip(leftMargin - badgeWidth, 0, badgeWidth, rowHeight);
      badge.paintFrame(g, leftMargin - badgeWidth, (rowHeight - badge.getFrameHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
    } 
    return true;
  }
  
  public final int getRowHeight() {
    // A disabled row collapses to zero height.
    return (enabled ? rowHeight : 0);
  }
  
  public final void refresh() {
    updateContentWidth();
    // The title is forgotten so that an unchanged title and status are laid out for the new width.
    String source = titleSource;
    titleSource = null;
    if (model != null) {
      setModel(model);
    } else {
      setSource(source);
    } 
  }
  
  private void updateContentWidth() {
    // The 36 px on the right hold the traffic icons.
    contentWidth = AppCanvas.getScreenWidth() - 36;
    return;
  }
  
  public final void flashIncoming() {
    incomingUntil = AppCanvas.getElapsed() + 1000;
    return;
  }
  
  public final void flashOutgoing() {
    outgoingUntil = AppCanvas.getElapsed() + 1000;
    return;
  }

  public final boolean isSelected() {
    return selected;
  }
  
  public final void setSelected(boolean selected) {
    this.selected = selected;
  }
  
  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public final boolean isEnabled() {
    return enabled;
  }
}
