// A tapped answer is marked right or wrong; the right answers carry data-correct.
$(function () {
    $('.answer').on('click', function () {
        var answer = $(this);
        answer.addClass(answer.data('correct') ? 'right' : 'wrong');
    });
});
