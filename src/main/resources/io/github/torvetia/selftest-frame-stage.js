  // The frame stage of this document: the page's frame generation goes to "__frameStage"; the
  // Java side reads the frame script's results for it, calls each frame's menu, and writes the
  // generation back to "__frameStageDone" when the stage is over.
  async function frameStage() {
    const generation = document.documentElement.dataset.frameGeneration;
    await GM.setValue('__frameStage', generation);
    try {
      await until(() => GM_getValue('__frameStageDone') === generation, 30000, '框架测试');
    } catch (error) {
      // The Java side fails the frame cases of a stage that does not finish.
    }
  }
