  // The browser around the page: the clipboard, this tab's data (getTab, saveTab, getTabs),
  // menu commands for the page panel, and the MCP tools a script offers.
  function setClipboard(script, data, info) {
    var type = info && typeof info === 'object' ? info.mimetype || info.type : info;
    var mime = type === 'html' || type === 'text/html' ? 'text/html' : 'text/plain';
    return request(script, 'clipboard', { text: String(data), mime: mime }).then(answer);
  }

  // A reply's result, or its error thrown.
  function answer(reply) {
    if (reply.error) throw new Error(reply.error);
    return reply.result;
  }

  function tabData(script, op, value) {
    return request(script, op, op === 'saveTab' ? { value: value || {} } : {}).then(answer);
  }

  function registerMenuCommand(script, caption, callback, more) {
    var settings = more && typeof more === 'object' ? more : {};
    var id = settings.id !== undefined ? String(settings.id) : String(script.menus.length + 1) + ':' + caption;
    script.menus = script.menus.filter(function (menu) { return menu.id !== id; });
    script.menus.push({ id: id, title: String(caption), hint: settings.title ? String(settings.title) : '',
      callback: callback, autoClose: settings.autoClose !== false });
    return id;
  }

  function unregisterMenuCommand(script, id) {
    script.menus = script.menus.filter(function (menu) { return menu.id !== String(id); });
  }

  // MCP: register({name, description, inputSchema, handler}, ...) offers tools under one
  // registration; Java calls them with "mcpCall" and takes the handler's value with mcpReturn.
  // After the page comes back ("mcpRestore") every live registration is sent again.
  var registrations = [];
  var nextRegistration = 0;

  function mcpApi(script) {
    function send(entry) {
      return request(script, 'mcpRegister', { registration: entry.id, handlers: entry.tools.map(function (tool) {
        var declared = { name: tool.name };
        if (tool.description !== undefined) declared.description = tool.description;
        if (tool.inputSchema !== undefined) declared.inputSchema = tool.inputSchema;
        return declared;
      }) }).then(answer);
    }
    return {
      register: function () {
        var tools = Array.prototype.concat.apply([], arguments);
        var entry = { id: 'r' + (++nextRegistration), script: script, tools: tools, send: send };
        registrations.push(entry);
        return send(entry).then(function () {
          return {
            id: entry.id,
            unregister: function () {
              registrations.splice(registrations.indexOf(entry), 1);
              return request(script, 'mcpUnregister', { registration: entry.id,
                names: tools.map(function (tool) { return tool.name; }) }).then(answer);
            }
          };
        });
      },
      report: function (value, error) {
        var data = { value: value === undefined ? null : value };
        if (error) data.error = String(error);
        return request(script, 'mcpReport', data).then(answer);
      }
    };
  }

  events.mcpCall = function (call) {
    var entry = registrations.filter(function (item) {
      return item.id === call.registration && item.script.config.id === call.script;
    })[0];
    var tool = entry && entry.tools.filter(function (item) { return item.name === call.handler; })[0];
    var script = entry ? entry.script : scriptById(call.script);
    if (!script) return;
    new SafePromise(function (resolve) {
      if (!tool) throw new Error('no handler ' + call.handler);
      resolve(tool.handler(call.params));
    }).then(function (value) {
      return { callId: call.callId, value: value === undefined ? null : value };
    }, function (error) {
      return { callId: call.callId, value: null, error: String(error && error.message || error) };
    }).then(function (data) {
      request(script, 'mcpReturn', data);
    });
  };

  events.mcpRestore = function () {
    registrations.forEach(function (entry) { entry.send(entry); });
  };
