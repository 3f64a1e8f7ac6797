(function() {
    return (document.readyState === 'complete' && document.body) ? document.body.innerText : false;
})();
