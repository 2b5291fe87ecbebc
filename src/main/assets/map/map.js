// Draws the model that NavigationActivity pushes into window.receiveMap: the plan of the floor on
// show (asked from /map/plan), the map's nodes and edges, the route over them, the current
// location, the loading state and the messages. The buttons call back into MapBridge.
(function () {
  var NS = 'http://www.w3.org/2000/svg';
  var model = null;
  var shown = '';
  var plan = null;

  function $(id) { return document.getElementById(id); }

  function text(id, value) {
    $(id).textContent = value || '';
    $(id).hidden = !value;
  }

  function shape(name, attributes, content) {
    var element = document.createElementNS(NS, name);
    Object.keys(attributes).forEach(function (key) { element.setAttribute(key, attributes[key]); });
    if (content) element.textContent = content;
    return $('plan').appendChild(element);
  }

  function floorOf(node) { return node.building + '|' + node.floor; }

  function draw() {
    var svg = $('plan');
    while (svg.firstChild) svg.removeChild(svg.firstChild);
    if (!model) return;
    var rooms = plan ? plan.rooms : model.nodes.filter(function (node) { return floorOf(node) === shown; });
    var edges = plan ? plan.edges : model.edges;
    var byId = {};
    rooms.forEach(function (room) { byId[room.id] = room; });
    var onRoute = {};
    ((model.route && model.route.path) || []).forEach(function (node) { onRoute[node.id] = true; });
    edges.forEach(function (edge) {
      var a = byId[edge.from], b = byId[edge.to];
      if (!a || !b) return;
      var routed = onRoute[edge.from] && onRoute[edge.to];
      shape('line', { x1: a.x, y1: a.y, x2: b.x, y2: b.y, stroke: routed ? '#1565c0' : '#999', 'stroke-width': routed ? 2 : 1 });
    });
    var here = model.location && model.location.roomId;
    rooms.forEach(function (room) {
      var fill = room.id === here ? '#c62828' : room.id.indexOf('EXIT-') === 0 ? '#2e7d32' : onRoute[room.id] ? '#1565c0' : '#616161';
      shape('circle', { cx: room.x, cy: room.y, r: room.id === here ? 4 : 3, fill: fill });
      var label = shape('text', { x: room.x + 4, y: room.y - 4, 'font-size': 4, fill: '#1b1b1b' }, room.name);
      var width = label.getComputedTextLength();
      // A name that would run past the right edge ends at it, below its node.
      if (room.x + 4 + width > 100) { label.setAttribute('x', 99 - width); label.setAttribute('y', room.y + 8); }
    });
  }

  function loadPlan() {
    plan = null;
    draw();
    if (!shown) return;
    var parts = shown.split('|');
    fetch('/map/plan?building=' + encodeURIComponent(parts[0]) + '&floor=' + encodeURIComponent(parts[1]))
      .then(function (response) { return response.json(); })
      .then(function (reply) {
        if (reply.status === 'success') { plan = reply; draw(); } else text('error', 'The floor plan could not be loaded.');
      })
      .catch(function () { text('error', 'The floor plan could not be loaded.'); });
  }

  function showFloors() {
    var select = $('floor');
    var floors = [];
    model.nodes.forEach(function (node) { if (floors.indexOf(floorOf(node)) < 0) floors.push(floorOf(node)); });
    var here = model.location && model.location.building !== undefined ? floorOf(model.location) : '';
    var next = here && floors.indexOf(here) >= 0 ? here : floors.indexOf(shown) >= 0 ? shown : floors[0] || '';
    select.innerHTML = '';
    floors.forEach(function (floor) {
      var option = document.createElement('option');
      option.value = floor;
      option.textContent = floor.replace('|', ', floor ');
      select.appendChild(option);
    });
    select.value = next;
    if (next !== shown) { shown = next; loadPlan(); } else draw();
  }

  function showRoute() {
    var list = $('route');
    list.innerHTML = '';
    ((model.route && model.route.instructions) || []).forEach(function (step) {
      var item = document.createElement('li');
      item.textContent = step.instruction + ' (' + Math.round(step.distance) + ' m)';
      list.appendChild(item);
    });
  }

  function showDirectory() {
    var directory = model.campusDirectory;
    $('directory').hidden = !directory;
    $('directory').textContent = directory ? 'Campus directory: ' + Object.keys(directory).map(function (key) {
      return key + ': ' + (typeof directory[key] === 'object' ? JSON.stringify(directory[key]) : directory[key]);
    }).join('; ') : '';
  }

  window.receiveMap = function (next) {
    model = next;
    text('status', next.loading ? 'Loading the drill map…' : next.nodes.length ? '' : 'No map is available yet.');
    text('error', next.error);
    var place = next.location ? 'You are near ' + next.location.name + '. ' : '';
    text('location', place + (next.locationMessage || ''));
    text('arrival', next.checkpointArrival ? 'Checkpoint: ' + next.checkpointArrival.name : '');
    $('checkIn').hidden = !next.checkpointArrival;
    showRoute();
    showDirectory();
    showFloors();
  };

  $('refresh').onclick = function () { MapBridge.refresh(); };
  $('enableLocation').onclick = function () { MapBridge.enableLocation(); };
  $('checkIn').onclick = function () { MapBridge.checkIn(); };
  $('floor').onchange = function () { shown = this.value; loadPlan(); };
  MapBridge.ready();
}());
