  // Downloads: the four sources (a Blob, an object URL, a data: URL and the test server), an
  // abort, the save-as picker and the large file. The Java side checks the saved files' bytes
  // by name afterwards ("download_files").
  function download(details) {
    return new Promise((resolve, reject) => {
      const handle = GM_download(Object.assign({
        onload: resolve, onerror: (error) => reject(new Error(error.error || '下载失败')),
        ontimeout: () => reject(new Error('下载超时')),
      }, details));
      if (details.handle) details.handle(handle);
    });
  }

  async function downloadCases() {
    const pattern = (length) => {
      const bytes = new Uint8Array(length);
      for (let index = 0; index < length; index++) bytes[index] = (index * 31 + 7) & 0xff;
      return bytes;
    };
    await run('download_blob', async () => {
      await download({ url: new Blob(['网页 Blob 下载 😀'], { type: 'text/plain' }), name: PREFIX + '-object.txt' });
      const objectUrl = URL.createObjectURL(new Blob([pattern(300 * 1024)], { type: 'application/octet-stream' }));
      try {
        await download({ url: objectUrl, name: PREFIX + '-direct.bin' });
      } finally {
        URL.revokeObjectURL(objectUrl);
      }
    });
    await run('download_data', () => download({
      url: 'data:text/plain;charset=utf-8,' + encodeURIComponent('data 下载 中文 😀'), name: PREFIX + '-data.txt' }));
    await run('download_http', async () => {
      const progress = [];
      await download({ url: ROOT + 'json', name: PREFIX + '-http.json', onprogress: (event) => progress.push(event.loaded) });
    });
    await run('download_abort', async () => {
      let aborted = false;
      let handle;
      const pending = download({ url: ROOT + 'slow', name: PREFIX + '-aborted.txt', onabort: () => { aborted = true; },
        handle: (value) => { handle = value; } });
      await sleep(300);
      handle.abort();
      await Promise.race([pending.catch(() => {}), sleep(3500)]);
      check(aborted, '未收到取消回调');
    });
    if (SAVE_PICKER) {
      await run('download_saveas', async () => {
        status.textContent = '请在文件选择器中保存文件';
        await download({ url: 'data:text/plain;charset=utf-8,' + encodeURIComponent('保存位置 中文 😀'),
          name: PREFIX + '-saveas.txt', saveAs: true });
      });
      await run('download_saveas_cancel', async () => {
        status.textContent = '请在文件选择器中取消保存';
        let cancelled = false;
        try {
          await download({ url: 'data:text/plain,cancel', name: PREFIX + '-cancel.txt', saveAs: true });
        } catch (error) {
          cancelled = true;
        }
        check(cancelled, '取消保存后仍报告成功');
      });
      status.textContent = '正在运行…';
    }
    if (HEAVY) await run('download_capacity', () => download({ url: ROOT + 'large-download', name: PREFIX + '-capacity.bin', timeout: 120000 }));
  }
