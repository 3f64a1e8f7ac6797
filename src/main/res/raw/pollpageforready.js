(function() {
    return document.readyState;
})();
