/* MRAID 2.0 for the ad view: the creative's calls go to mraid_bridge; the SDK's calls set the state in mraid, non_mraid and internal. */
var mraid = {}, non_mraid = {}, internal = {};
(function () {
    var state = 'loading', placementType = 'inline', viewable = false, listeners = {}, features = {};
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var resizeProperties = {}, defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var tilt = { x: 0, y: 0, z: 0 }, volume = 0;
    var text = function (value) { return value === undefined || value === null ? '' : String(value); };
    var copy = function (o) { var c = {}; for (var k in o) { c[k] = o[k]; } return c; };
    var arguments_of = {
        error: function (d) { return [d.message, d.action]; },
        success: function (d) { return [d.action]; },
        sizeChange: function (d) { return [d.width, d.height]; },
        stateChange: function () { return [state]; },
        viewableChange: function () { return [viewable]; },
        tiltChange: function () { return [tilt.x, tilt.y, tilt.z]; },
        volumeChange: function () { return [volume]; }
    };

    mraid.getVersion = function () { return '2.0'; };
    mraid.getState = function () { return state; };
    mraid.getPlacementType = function () { return placementType; };
    mraid.isViewable = function () { return viewable; };
    mraid.addEventListener = function (event, listener) {
        (listeners[event] = listeners[event] || []).push(listener);
        if (event === 'tiltChange') { mraid_bridge.addedTiltEvenetListener(); }
    };
    mraid.removeEventListener = function (event, listener) {
        var list = listeners[event] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (listener === undefined || list[i] === listener) { list.splice(i, 1); }
        }
    };
    mraid.close = function () { mraid_bridge.close(); };
    mraid.expand = function () { mraid_bridge.expand(); };
    mraid.open = function (url) { mraid_bridge.open(encodeURIComponent(text(url)), 'true', ''); };
    mraid.useCustomClose = function (custom) {
        expandProperties.useCustomClose = !!custom;
        mraid_bridge.useCustomClose(text(!!custom));
    };
    mraid.setExpandProperties = function (p) {
        for (var k in p) { if (k !== 'isModal') { expandProperties[k] = p[k]; } }
        mraid_bridge.setExpandProperties(text(expandProperties.width), text(expandProperties.height),
            text(!!expandProperties.useCustomClose));
    };
    mraid.getExpandProperties = function () { return copy(expandProperties); };
    mraid.setResizeProperties = function (p) {
        resizeProperties = copy(p);
        mraid_bridge.setResizeProperties(text(p.width), text(p.height), text(p.customClosePosition || 'top-right'),
            text(p.offsetX), text(p.offsetY), text(!!p.allowOffscreen));
    };
    mraid.getResizeProperties = function () { return copy(resizeProperties); };
    mraid.resize = function () { mraid_bridge.resize(); };
    mraid.setOrientationProperties = function (p) {
        mraid_bridge.setOrientationProperties(text(p.allowOrientationChange !== false), text(p.forceOrientation || 'none'));
    };
    mraid.getCurrentPosition = function () { return JSON.parse(text(mraid_bridge.getCurrentPosition())); };
    mraid.getMaxSize = function () { return JSON.parse(text(mraid_bridge.getMaxSize())); };
    mraid.getScreenSize = function () { return JSON.parse(text(mraid_bridge.getScreenSize())); };
    mraid.getDefaultPosition = function () { return copy(defaultPosition); };
    mraid.supports = function (feature) { return features[feature] === true; };
    mraid.storePicture = function (url) { mraid_bridge.storePicture(text(url)); };
    mraid.createCalendarEvent = function (e) {
        mraid_bridge.createCalendarEvent(text(e.description), text(e.location), text(e.summary), text(e.start),
            text(e.end), text(e.status), text(e.transparency), e.recurrence ? JSON.stringify(e.recurrence) : '',
            text(e.reminder));
    };
    mraid.playVideo = function (url) { mraid_bridge.playVideo(text(url)); };

    /* called by the SDK */
    mraid.fireEvent = function (event, data) {
        var list = (listeners[event] || []).slice();
        var args = arguments_of[event] ? arguments_of[event](data || {}) : [];
        for (var i = 0; i < list.length; i++) { list[i].apply(null, args); }
    };
    mraid.setState = function (newState) {
        if (newState === state) { return; }
        state = newState;
        mraid.fireEvent('stateChange');
    };
    mraid.setTiltValues = function (x, y, z) { tilt = { x: parseFloat(x), y: parseFloat(y), z: parseFloat(z) }; };
    mraid.setDensity = function (density) { mraid.density = parseFloat(density); };
    mraid.setVolumeValue = function (value) { volume = value; };
    mraid.hideCustomControls = function () {
        var videos = document.querySelectorAll('video');
        for (var i = 0; i < videos.length; i++) { videos[i].removeAttribute('controls'); }
    };
    non_mraid.setAbsSize = function (width, height) { non_mraid.absSize = { width: parseInt(width, 10), height: parseInt(height, 10) }; };
    non_mraid.setViewable = function (isViewable) {
        if (isViewable === viewable) { return; }
        viewable = isViewable;
        mraid.fireEvent('viewableChange');
    };
    non_mraid.setDefaultPosition = function (json) { defaultPosition = JSON.parse(json); };
    internal.setExpandProperties = function (width, height, useCustomClose) {
        expandProperties.width = width;
        expandProperties.height = height;
        expandProperties.useCustomClose = useCustomClose;
    };
    internal.setFeatureSupport = function (supported) { features = supported; };
    internal.setPlacementType = function (type) { placementType = type; };
})();
